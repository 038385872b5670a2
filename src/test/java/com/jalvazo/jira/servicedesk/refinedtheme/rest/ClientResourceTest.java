/*
 * Tests the client-facing site and portal endpoints on the shared test host. Each test makes its
 * own sites through createSite, which posts the site and then a SITE structure entry for it. The
 * structure tree is read back over REST and searched by type and key. The first test moves desk
 * 2's ITEM entry under a new site and moves it back in a finally block, so desk 2 returns to its
 * former parent even when an assertion fails.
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
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientResourceTest {
    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void clientViewsShowTheSiteADeskIsPlacedIn() throws Exception {
        String key = createSite("{\"type\":\"logged-in-users\"}", "");
        JsonNode structures = get("admin", REST + "structure").json();
        // structure() returns null when nothing matches, so a missing entry fails here with
        // NullPointerException.
        int siteStructure = structure(structures, "SITE", key).get("id").asInt();
        JsonNode desk = structure(structures, "ITEM", "2");
        // The parent id is appended per call: the new site's entry now, the original parent in the
        // finally block.
        String move = REST + "structure/" + desk.get("id").asInt() + "/move?parentId=";
        String deskStructure = "{\"id\":" + desk.get("id").asInt() + "}";
        assertEquals(200, call("admin", "PUT", move + siteStructure, deskStructure).status);
        try {
            JsonNode portal = get("customer", REST + "client/portal/2").json();
            // Breadcrumbs run from the site down to the desk's item, each as "type:key".
            assertEquals(Arrays.asList("SITE:" + key, "ITEM:2"), crumbs(portal));
            assertEquals(key, portal.get("site").get("key").asText());
            assertFalse(portal.get("portal").get("canEdit").asBoolean());
            JsonNode asAdmin = get("admin", REST + "client/portal/2").json();
            assertTrue(asAdmin.get("isAdmin").asBoolean());
            assertTrue(asAdmin.get("portal").get("canEdit").asBoolean());
            // The new site lets only logged-in users in, so an anonymous request for a portal
            // inside it gets 401.
            assertEquals(401, get(null, REST + "client/portal/2").status);

            JsonNode site = get("customer", REST + "client/site/" + key).json();
            assertFalse(site.get("isLicenseValid").asBoolean());
            assertFalse(site.get("isAdmin").asBoolean());
            assertEquals("Client site", site.get("site").get("name").asText());
            assertFalse(site.get("site").get("defaultSite").asBoolean());
            // After the move, the site lists desk 2 both as a service desk and as a portal.
            assertEquals(Arrays.asList(2), ints(site.get("site").get("serviceDeskIds"), null));
            assertEquals(Arrays.asList(2), ints(site.get("site").get("portalIds"), null));
            assertEquals(Arrays.asList("SITE:" + key), crumbs(site));
            assertTrue(ints(site.get("themedPortals"), "serviceDeskId").contains(2)); // its site is not the default one

            JsonNode defaultSite = get("customer", REST + "client/site").json();
            assertTrue(defaultSite.get("site").get("defaultSite").asBoolean());
            // The default site no longer lists desk 2 once the desk sits in the new site.
            assertFalse(ints(defaultSite.get("site").get("serviceDeskIds"), null).contains(2));
            assertTrue(ints(get("customer", REST + "client/jsd").json().get("portals"), "serviceDeskId").contains(2));
            // Anonymous callers get portals as JSON null, while a logged-in customer sees desk 2.
            assertTrue(get(null, REST + "client/jsd").json().get("portals").isNull());
        } finally {
            // parentId was read before the move, so this puts desk 2 back under its original
            // parent.
            assertEquals(200, call("admin", "PUT", move + desk.get("parentId").asInt(), deskStructure).status);
        }
    }

    @Test
    public void siteIsServedOnlyToTheUsersItsPermissionLetsIn() throws Exception {
        String anonymous = createSite("{\"type\":\"anonymous\"}", "");
        String loggedIn = createSite("{\"type\":\"logged-in-users\"}", "");
        // The extra text is spliced in after the view permission, here turning on the site
        // switcher.
        String vipOnly = createSite("{\"type\":\"group\",\"groups\":\"vip-customers\"}", ",\"siteSwitcher\":true");

        assertEquals(anonymous, get(null, REST + "client/site/" + anonymous).json().get("site").get("key").asText());
        assertEquals(401, get(null, REST + "client/site/" + loggedIn).status);
        assertEquals(loggedIn, get("customer", REST + "client/site/" + loggedIn).json().get("site").get("key").asText());
        // The customer is not in vip-customers, so the group-restricted site is refused with 401.
        assertEquals(401, get("customer", REST + "client/site/" + vipOnly).status);
        JsonNode vip = get("vip", REST + "client/site/" + vipOnly).json().get("site");
        assertEquals(vipOnly, vip.get("key").asText());
        assertTrue(vip.get("siteSwitcher").asBoolean()); // vip sees more than this one site
    }

    @Test
    public void siteLayoutShowsOnlyTheGroupsTheUserMayView() throws Exception {
        // Three groups: open to all, needing login, and needing login plus vip-customers. The
        // counts 1, 2 and 3 below show anonymous, customer and vip each seeing one more group.
        int layoutId = call("admin", "POST", REST + "layout", "{\"groups\":[{\"requireAuth\":false},{\"requireAuth\":true},"
                + "{\"requireAuth\":true,\"userGroups\":[\"vip-customers\"]}]}").json().get("id").asInt();
        String key = createSite("{\"type\":\"anonymous\"}", ",\"layoutId\":" + layoutId);
        String path = REST + "client/site/" + key;
        assertEquals(1, get(null, path).json().get("site").get("layout").get("groups").size());
        assertEquals(2, get("customer", path).json().get("site").get("layout").get("groups").size());
        assertEquals(3, get("vip", path).json().get("site").get("layout").get("groups").size());
    }

    /** Creates a site and its place in the structure, as the site admin page does; returns the site's key. */
    private static String createSite(String viewPermission, String more) throws Exception {
        // nanoTime makes each call's key unique, so repeated runs never clash on a stored key.
        String key = "client-" + System.nanoTime();
        JsonNode site = call("admin", "POST", REST + "site", "{\"key\":\"" + key + "\",\"name\":\"Client site\","
                + "\"viewPermission\":" + viewPermission + more + "}").json();
        // Without this entry the site has no place in the structure tree that the first test
        // searches.
        assertEquals(200, call("admin", "POST", REST + "structure",
                "{\"type\":\"SITE\",\"dataId\":" + site.get("id").asInt() + "}").status);
        return key;
    }

    /**
     * Depth-first search that checks each node before its children and returns the first match in
     * document order, or null. Every node must have a children field; iterating a missing one
     * throws NullPointerException.
     */
    private static JsonNode structure(JsonNode structures, String type, String key) {
        for (JsonNode structure : structures) {
            if (type.equals(structure.get("type").asText()) && key.equals(structure.get("key").asText())) {
                return structure;
            }
            JsonNode child = structure(structure.get("children"), type, key);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static List<String> crumbs(JsonNode client) {
        List<String> crumbs = new ArrayList<>();
        for (JsonNode crumb : client.get("breadcrumbs")) {
            crumbs.add(crumb.get("type").asText() + ":" + crumb.get("key").asText());
        }
        return crumbs;
    }

    /** The numbers of a JSON array, or a field of each of its objects. */
    private static List<Integer> ints(JsonNode array, String field) {
        List<Integer> ints = new ArrayList<>();
        for (JsonNode value : array) {
            ints.add(field == null ? value.asInt() : value.get(field).asInt());
        }
        return ints;
    }
}
