/*
 * Tests the admin portal REST endpoints on the shared test host. It covers reading and saving
 * portal rows, the isThemingActivated flag, who may edit, and the checks that stop a row moving to
 * another desk. The theming test turns global theming off through SettingManager. It then reads
 * portal 2's flag as a theme is set and cleared, and as desk 2's structure item moves into a new
 * site and back.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PortalService;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class PortalResourceTest {
    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
        get("admin", REST + "structure"); // reading the structure creates the portal rows of the desks
    }

    @Test
    public void adminReadsAndSavesPortals() throws Exception {
        JsonNode portals = get("admin", REST + "portal").json();
        // Rows come back in desk order, 1 then 2, and the second is named HR Help.
        assertEquals(List.of(1, 2), serviceDeskIds(portals));
        assertEquals("HR Help", portals.get(1).get("name").asText());

        JsonNode portal = get("admin", REST + "portal/2").json();
        assertEquals(2, portal.get("serviceDeskId").asInt());
        // entityId identifies the stored row; saves send it back so the same row is updated.
        int entityId = portal.get("entityId").asInt();
        // the Service Desk portal id is looked up when the body leaves it out
        JsonNode saved = call("admin", "PUT", REST + "portal/2",
                "{\"entityId\":" + entityId + ",\"serviceDeskId\":2}").json();
        assertEquals(entityId, saved.get("entityId").asInt());
        assertEquals(2, saved.get("portalId").asInt());
        for (Portal stored : TestHost.component(PortalService.class).getPortals()) {
            assertEquals(stored.getServiceDeskId(), stored.getPortalId()); // desk n has portal n in the data file
        }

        // The body is the bare desk id as text; an unknown project key gives 404.
        assertEquals("2", get("admin", REST + "portal/get-service-desk-id-from-project?key=HR").body);
        assertEquals(404, get("admin", REST + "portal/get-service-desk-id-from-project?key=NOPE").status);
    }

    @Test
    public void portalIsThemedWhenItHasAThemeOrSitsInANonDefaultSite() throws Exception {
        SettingManager settingManager = TestHost.component(SettingManager.class);
        Setting setting = settingManager.getSetting();
        // With global theming off, only a theme or a non-default site can turn the flag on.
        setting.setIsThemingGloballyActivated(false);
        settingManager.saveSetting(setting);
        int themeId = get("admin", REST + "theme").json().get(0).get("id").asInt();
        int entityId = get("admin", REST + "portal/2").json().get("entityId").asInt();
        assertFalse(themingActivated());

        String themed = "{\"entityId\":" + entityId + ",\"serviceDeskId\":2,\"portalId\":2,\"themeId\":" + themeId + "}";
        assertEquals(themeId, call("admin", "PUT", REST + "portal/2", themed).json().get("themeId").asInt());
        assertTrue(themingActivated());
        // Saving without themeId clears the theme, and the flag turns off again.
        call("admin", "PUT", REST + "portal/2", "{\"entityId\":" + entityId + ",\"serviceDeskId\":2,\"portalId\":2}");
        assertFalse(themingActivated());

        int siteId = call("admin", "POST", REST + "site", "{\"key\":\"portal-" + System.nanoTime()
                + "\",\"name\":\"Portal site\",\"viewPermission\":{\"type\":\"anonymous\"}}").json().get("id").asInt();
        // parentId 0 and siteId 0 place the new SITE entry at the top of the tree.
        int siteStructure = call("admin", "POST", REST + "structure",
                "{\"type\":\"SITE\",\"dataId\":" + siteId + ",\"parentId\":0,\"siteId\":0}").json().get("id").asInt();
        JsonNode item = deskItem(get("admin", REST + "structure").json());
        // Desk 2's item sits under the default site's entry, so its parentId is where the item
        // goes back to.
        int defaultSiteStructure = item.get("parentId").asInt();
        move(item.get("id").asInt(), siteStructure);
        // The flag is read before moving back, and asserted after, so a failed assertion cannot
        // leave desk 2 inside the new site.
        boolean themedInSite = themingActivated();
        move(item.get("id").asInt(), defaultSiteStructure);
        assertTrue(themedInSite);
        assertFalse(themingActivated());
    }

    @Test
    public void projectAdminsAndJiraAdminsMayEditAPortal() throws Exception {
        assertEquals(401, get("agent", REST + "portal").status);
        assertEquals(200, get("agent", REST + "portal/1").status);
        assertEquals(401, get("agent", REST + "portal/2").status);
        // Concatenating the entityId JsonNode writes its JSON text, here a bare number.
        String it = "{\"entityId\":" + get("admin", REST + "portal/1").json().get("entityId") + ",\"serviceDeskId\":1}";
        String hr = "{\"entityId\":" + get("admin", REST + "portal/2").json().get("entityId") + ",\"serviceDeskId\":2}";
        // The agent may read and save portal 1 but not list portals or touch portal 2.
        assertEquals(1, call("agent", "PUT", REST + "portal/1", it).json().get("portalId").asInt());
        assertEquals(401, call("agent", "PUT", REST + "portal/2", hr).status);
        assertEquals(401, get("customer", REST + "portal/1").status);
        assertEquals(401, call("customer", "PUT", REST + "portal/1", it).status);
    }

    @Test
    public void savingRefusesAnotherDeskOrASecondPortalForADesk() throws Exception {
        int entityId = get("admin", REST + "portal/1").json().get("entityId").asInt();
        // Desk 1's row sent with serviceDeskId 2 gives 400, and a body without entityId for a desk
        // that already has a row gives 403.
        assertEquals(400, call("admin", "PUT", REST + "portal/1",
                "{\"entityId\":" + entityId + ",\"serviceDeskId\":2}").status);
        assertEquals(403, call("admin", "PUT", REST + "portal/1", "{\"serviceDeskId\":1}").status);
        int hrEntityId = get("admin", REST + "portal/2").json().get("entityId").asInt();
        assertEquals(404, call("admin", "PUT", REST + "portal/1",
                "{\"entityId\":" + hrEntityId + ",\"serviceDeskId\":1}").status); // desk 2's row stays desk 2's
        assertEquals(404, get("admin", REST + "portal/99").status);
        // After these refusals, desk 1's row keeps its entityId.
        assertEquals(entityId, get("admin", REST + "portal/1").json().get("entityId").asInt());
    }

    private static boolean themingActivated() throws Exception {
        return get("admin", REST + "portal/2").json().get("isThemingActivated").asBoolean();
    }

    private static void move(int id, int parentId) throws Exception {
        // afterId=0 goes with each move; the status must be 200.
        assertEquals(200, call("admin", "PUT", REST + "structure/" + id + "/move?parentId=" + parentId + "&afterId=0",
                "{\"id\":" + id + "}").status);
    }

    /** The structure item of desk 2, anywhere in the tree. */
    private static JsonNode deskItem(JsonNode tree) {
        // findParents returns every object in the tree, at any depth, that has a dataId field; the
        // first ITEM with dataId 2 wins, or null if none.
        for (JsonNode node : tree.findParents("dataId")) {
            if ("ITEM".equals(node.get("type").asText()) && node.get("dataId").asInt() == 2) {
                return node;
            }
        }
        return null;
    }

    private static List<Integer> serviceDeskIds(JsonNode portals) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode portal : portals) {
            ids.add(portal.get("serviceDeskId").asInt());
        }
        return ids;
    }
}
