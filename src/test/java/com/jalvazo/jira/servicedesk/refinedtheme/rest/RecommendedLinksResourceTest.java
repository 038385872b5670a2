/*
 * Exercises the recommended-links REST resource over HTTP against the test host: agents and admins
 * create, update and delete links, customers list and click them, and anonymous reads depend on
 * the default site's view permission. Each test builds its body with link and reads the new link's
 * id back from the listing with find. Titles carry System.nanoTime so links left on the shared
 * store by other runs are never matched by mistake. The anonymous test changes the shared default
 * site and puts its permission back in a finally block.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecommendedLinksResourceTest {
    /**
     * Base path; an id, "/click-count/" plus an id, or a serviceDeskIds query is appended to it.
     */
    private static final String LINKS = REST + "recommended-links";

    @BeforeClass
    public static void startHost() throws Exception {
        // Starts the host before any test sends a request.
        TestHost.start();
    }

    @Test
    public void agentKeepsTheLinksOfItsDeskAndCustomersClickThem() throws Exception {
        String title = "VPN " + System.nanoTime();
        // Id 0 in the body is used for a new link; desk 1 is the agent's own desk, while desk 2 is
        // refused in the next test.
        assertEquals(200, call("agent", "POST", LINKS, link(0, 1, title, "https://vpn.example")).status);
        // The id is only known after the link is found by its title in desk 1's listing.
        JsonNode created = find(get("customer", LINKS + "?serviceDeskIds=1").json(), title);
        int id = created.get("id").asInt();
        // The matches come back as link sent them: one entry with the value "vpn".
        assertEquals("vpn", created.get("matches").get(0).get("value").asText());
        assertEquals(0, created.get("clicks").asInt());
        // A link that was never clicked has 0 clicks and a JSON null lastClicked.
        assertTrue(created.get("lastClicked").isNull());

        assertEquals(200, call("agent", "PUT", LINKS + "/" + id, link(id, 1, title + " v2", "https://vpn2.example")).status);
        // The click-count endpoint replies with the clicked link, so its id matches; with the next
        // line it runs twice, hence 2 clicks below.
        assertEquals(id, call("customer", "PUT", LINKS + "/click-count/" + id, null).json().get("id").asInt());
        assertEquals(200, call("customer", "PUT", LINKS + "/click-count/" + id, null).status);
        // Finding the link under its new title with the same id shows the PUT replaced title and
        // url in place.
        JsonNode updated = find(get("customer", LINKS + "?serviceDeskIds=1").json(), title + " v2");
        assertEquals(id, updated.get("id").asInt());
        assertEquals("https://vpn2.example", updated.get("url").asText());
        assertEquals(2, updated.get("clicks").asInt());
        assertFalse(updated.get("lastClicked").isNull());

        // DELETE replies with the deleted link, which already carries the updated title.
        assertEquals(title + " v2", call("agent", "DELETE", LINKS + "/" + id, null).json().get("title").asText());
        assertNull(find(get("customer", LINKS + "?serviceDeskIds=1").json(), title + " v2"));
        assertEquals(404, call("agent", "DELETE", LINKS + "/" + id, null).status);
    }

    @Test
    public void onlyAdminsAndTheAgentsOfADeskEditItsLinks() throws Exception {
        String title = "Desk one " + System.nanoTime();
        // Customers get 401; the agent gets 401 for desk 2 and for desk 0; the admin gets 404 for
        // desk 99, which has no desk, and 200 for desk 1.
        assertEquals(401, call("customer", "POST", LINKS, link(0, 1, title, "https://a.example")).status);
        assertEquals(401, call("agent", "POST", LINKS, link(0, 2, title, "https://a.example")).status);
        assertEquals(401, call("agent", "POST", LINKS, link(0, 0, title, "https://a.example")).status);
        assertEquals(404, call("admin", "POST", LINKS, link(0, 99, title, "https://a.example")).status);
        assertEquals(200, call("admin", "POST", LINKS, link(0, 1, title, "https://a.example")).status);

        // The agent of desk 1 can read that desk's listing to learn the id.
        int id = find(get("agent", LINKS + "?serviceDeskIds=1").json(), title).get("id").asInt();
        assertEquals(401, call("customer", "PUT", LINKS + "/" + id, link(id, 1, "changed", "https://b.example")).status);
        assertEquals(401, call("customer", "DELETE", LINKS + "/" + id, null).status);
        // An update naming unknown desk 99 is refused with 404 and leaves the url as it was, as
        // the next line checks.
        assertEquals(404, call("admin", "PUT", LINKS + "/" + id, link(id, 99, "changed", "https://b.example")).status);
        assertEquals("https://a.example", find(get("agent", LINKS + "?serviceDeskIds=1").json(), title).get("url").asText());
        // The agent of desk 1 may delete a link an admin created on desk 1.
        assertEquals(200, call("agent", "DELETE", LINKS + "/" + id, null).status);

        // the agent of desk 1 may not take over a link of desk 2 by naming desk 1 in the body
        assertEquals(200, call("admin", "POST", LINKS, link(0, 2, title, "https://hr.example")).status);
        int hrId = find(get("admin", LINKS + "?serviceDeskIds=2").json(), title).get("id").asInt();
        // The stored link belongs to desk 2, so the agent gets 404 although the body names desk 1,
        // and the url stays as the admin set it.
        assertEquals(404, call("agent", "PUT", LINKS + "/" + hrId, link(hrId, 1, "changed", "https://b.example")).status);
        assertEquals("https://hr.example", find(get("admin", LINKS + "?serviceDeskIds=2").json(), title).get("url").asText());
    }

    @Test
    public void anonymousUsersGetOnlyGeneralLinksAndOnlyOnAnAnonymousDefaultSite() throws Exception {
        String general = "General " + System.nanoTime();
        String deskOne = "Desk one " + System.nanoTime();
        // Desk 0 holds general links, which the anonymous listing of desk 1 returns below.
        assertEquals(200, call("admin", "POST", LINKS, link(0, 0, general, "https://general.example")).status);
        assertEquals(200, call("admin", "POST", LINKS, link(0, 1, deskOne, "https://one.example")).status);
        int generalId = find(get("admin", LINKS + "?serviceDeskIds=0").json(), general).get("id").asInt();

        // The whole default site is read so setDefaultSitePermission can send it back with only
        // the permission type changed.
        ObjectNode defaultSite = (ObjectNode) get("admin", REST + "site/default-site").json();
        // The original type, restored in the finally block.
        String permission = defaultSite.get("viewPermission").get("type").asText();
        try {
            setDefaultSitePermission(defaultSite, "logged-in-users");
            // With "logged-in-users", a request with a null user is refused for both listing and
            // clicking.
            assertEquals(401, get(null, LINKS + "?serviceDeskIds=1").status);
            assertEquals(401, call(null, "PUT", LINKS + "/click-count/" + generalId, null).status);

            setDefaultSitePermission(defaultSite, "anonymous");
            // With "anonymous", the listing for desk 1 holds the general link but not desk 1's own
            // link.
            JsonNode links = get(null, LINKS + "?serviceDeskIds=1").json();
            assertNotNull(find(links, general));
            assertNull(find(links, deskOne));
        } finally {
            // The default site is shared with the other tests, so it is restored even when an
            // assertion fails.
            setDefaultSitePermission(defaultSite, permission);
        }
    }

    /**
     * Changes the passed node in place, so each call builds on the node the previous call changed.
     */
    private static void setDefaultSitePermission(ObjectNode defaultSite, String type) throws Exception {
        ((ObjectNode) defaultSite.get("viewPermission")).put("type", type);
        assertEquals(200, call("admin", "PUT", REST + "site/" + defaultSite.get("id").asInt(), defaultSite.toString()).status);
    }

    /**
     * Title and url are pasted in unescaped, so callers pass strings without quotes or
     * backslashes.
     */
    private static String link(int id, int serviceDeskId, String title, String url) {
        return "{\"id\":" + id + ",\"serviceDeskId\":" + serviceDeskId + ",\"title\":\"" + title + "\",\"url\":\"" + url
                + "\",\"matches\":[{\"value\":\"vpn\"}]}";
    }

    /**
     * Iterating a JSON array yields its elements; the first one with exactly this title is
     * returned, or null if none matches.
     */
    private static JsonNode find(JsonNode links, String title) {
        for (JsonNode link : links) {
            if (title.equals(link.get("title").asText())) {
                return link;
            }
        }
        return null;
    }
}
