/*
 * Tests the layout REST endpoints on the shared test host: a new version on each save, deletion of
 * versions and layouts, and the rules that block deleting the latest version or a layout a site
 * uses. It also checks who may create and use a layout. serviceDeskId in the query ties a new
 * layout to a desk, and an agent gains rights on a layout only while portal 1 uses it. The portal
 * test restores the portal's earlier layout id in a finally block, so later tests see portal 1 as
 * before.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutResourceTest {
    /**
     * One group that needs login and membership of vip-customers, with a transparent background;
     * every layout created here starts from this body.
     */
    private static final String VIP_LAYOUT =
            "{\"groups\":[{\"requireAuth\":true,\"userGroups\":[\"vip-customers\"],\"background\":{\"transparent\":true}}]}";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void layoutKeepsAVersionPerSaveUntilItIsDeleted() throws Exception {
        // Creating stores version 1.
        JsonNode created = call("admin", "POST", REST + "layout?serviceDeskId=1", VIP_LAYOUT).json();
        int id = created.get("id").asInt();
        String layout = REST + "layout/" + id;
        assertEquals(1, created.get("latestVersionNumber").asInt());
        assertTrue(ids(get("admin", REST + "layout").json()).contains(id));
        assertEquals("vip-customers", get("admin", layout).json().get("groups").get(0).get("userGroups").get(0).asText());
        // A new layout has no images, so the image list is an empty array.
        assertEquals(0, get("admin", layout + "/image").json().size());

        // The body repeats the path's id; each save adds a version, here version 2.
        JsonNode saved = call("admin", "PUT", layout, "{\"id\":" + id + ",\"groups\":[{\"requireAuth\":false}]}").json();
        assertEquals(2, saved.get("latestVersionNumber").asInt());
        assertFalse(saved.get("groups").get(0).get("requireAuth").asBoolean());
        // Versions are listed newest first: 2, then 1.
        assertEquals(Arrays.asList(2, 1), versions(get("admin", layout + "/version").json()));
        JsonNode first = get("admin", layout + "/version/1").json();
        assertTrue(first.get("groups").get(0).get("requireAuth").asBoolean());
        // Each version keeps the user who saved it.
        assertEquals("admin", first.get("author").asText());

        // The reply to a version delete names the deleted version number.
        assertEquals(1, call("admin", "DELETE", layout + "/version/1", null).json().get("version").asInt());
        assertEquals(Arrays.asList(2), versions(get("admin", layout + "/version").json()));
        assertEquals(id, call("admin", "DELETE", layout, null).json().get("id").asInt());
        assertEquals(404, get("admin", layout).status);
    }

    @Test
    public void latestVersionCannotBeDeletedAndSavingMustNameAnExistingLayout() throws Exception {
        int id = createLayout("admin", 0);
        String layout = REST + "layout/" + id;
        // Version 1 is the only and so the latest version, and deleting it is refused with 405.
        assertEquals(405, call("admin", "DELETE", layout + "/version/1", null).status);
        assertEquals(Arrays.asList(1), versions(get("admin", layout + "/version").json()));
        // A body id that differs from the path's id gives 400; an unknown layout gives 404 even
        // when the ids agree.
        assertEquals(400, call("admin", "PUT", layout, "{\"id\":" + (id + 1) + "}").status);
        assertEquals(404, call("admin", "PUT", REST + "layout/99999", "{\"id\":99999}").status);
        assertEquals(404, get("admin", REST + "layout/99999/image").status);
    }

    @Test
    public void layoutCannotBeDeletedWhileASiteUsesIt() throws Exception {
        int id = createLayout("admin", 0);
        ObjectNode site = (ObjectNode) call("admin", "POST", REST + "site", "{\"key\":\"layout-" + System.nanoTime()
                + "\",\"name\":\"Layout site\",\"viewPermission\":{\"type\":\"logged-in-users\"}}").json();
        String sitePath = REST + "site/" + site.get("id").asInt();
        // The site's own JSON is reused as the PUT body with only layoutId changed.
        site.put("layoutId", id);
        assertEquals(id, call("admin", "PUT", sitePath, site.toString()).json().get("layoutId").asInt());
        // Deletion is refused with 403 while the site uses the layout, and the layout stays
        // readable.
        assertEquals(403, call("admin", "DELETE", REST + "layout/" + id, null).status);
        assertEquals(200, get("admin", REST + "layout/" + id).status);

        // A layoutId of 0 detaches the layout, after which the delete succeeds.
        site.put("layoutId", 0);
        assertEquals(200, call("admin", "PUT", sitePath, site.toString()).status);
        assertEquals(200, call("admin", "DELETE", REST + "layout/" + id, null).status);
    }

    @Test
    public void portalLayoutFollowsTheEditRightsOfItsPortal() throws Exception {
        // A customer may not create; an agent may not create for desk 2 or without a desk, but may
        // for desk 1.
        assertEquals(401, call("customer", "POST", REST + "layout?serviceDeskId=1", VIP_LAYOUT).status);
        assertEquals(401, call("agent", "POST", REST + "layout?serviceDeskId=2", VIP_LAYOUT).status);
        assertEquals(401, call("agent", "POST", REST + "layout", VIP_LAYOUT).status);
        int id = createLayout("agent", 1);
        String layout = REST + "layout/" + id;
        assertEquals(401, get("agent", layout).status); // no portal's layout yet: global admins only

        get("agent", REST + "client/portal/1"); // makes sure the plug-in has a record for portal 1
        ObjectNode portal = (ObjectNode) get("agent", REST + "portal/1").json();
        // Kept so the finally block can put portal 1's former layout back.
        int previousLayoutId = portal.get("portalLayoutId").asInt();
        assertEquals(200, savePortalLayout(portal, id));
        try {
            assertEquals(200, get("agent", layout).status);
            assertEquals(401, get("customer", layout).status);
            // While portal 1 uses the layout, the agent may save it, giving version 2, but may not
            // delete it (403).
            assertEquals(2, call("agent", "PUT", layout, "{\"id\":" + id + "}").json().get("latestVersionNumber").asInt());
            assertEquals(403, call("agent", "DELETE", layout, null).status);
        } finally {
            assertEquals(200, savePortalLayout(portal, previousLayoutId));
        }
        // Once portal 1 lets the layout go, the agent loses access again.
        assertEquals(401, get("agent", layout).status);
        assertEquals(200, call("admin", "DELETE", layout, null).status); // the portal let it go
    }

    /**
     * serviceDeskId 0 is what the admin-only tests pass.
     */
    private static int createLayout(String user, int serviceDeskId) throws Exception {
        return call(user, "POST", REST + "layout?serviceDeskId=" + serviceDeskId, VIP_LAYOUT).json().get("id").asInt();
    }

    /**
     * Changes the node passed in, so the same object serves both the switch and the restore; the
     * save is made as agent.
     */
    private static int savePortalLayout(ObjectNode portal, int layoutId) throws Exception {
        portal.put("portalLayoutId", layoutId);
        return call("agent", "PUT", REST + "portal/1", portal.toString()).status;
    }

    private static List<Integer> ids(JsonNode layouts) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode layout : layouts) {
            ids.add(layout.get("id").asInt());
        }
        return ids;
    }

    private static List<Integer> versions(JsonNode versions) {
        List<Integer> numbers = new ArrayList<>();
        for (JsonNode version : versions) {
            numbers.add(version.get("version").asInt());
        }
        return numbers;
    }
}
