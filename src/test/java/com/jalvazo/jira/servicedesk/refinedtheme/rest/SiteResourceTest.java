/*
 * Drives the site REST resource: an admin creates, reads, renames and deletes a site and its logo,
 * and sites are listed by view permission in the order of the structure tree. Site keys end in
 * RUN, so several runs on one store never clash, and createSite asserts success before it returns
 * the new site's JSON. The listing test gives three sites SITE structure nodes, and visibleSites
 * keeps only this test's ids from each user's listing.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class SiteResourceTest {
    /**
     * nanoTime in base 36 gives a short lowercase alphanumeric suffix that differs from run to
     * run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void adminCreatesReadsUpdatesAndDeletesASite() throws Exception {
        JsonNode site = createSite("crud", "{\"type\":\"anonymous\"}");
        int id = site.get("id").asInt();
        // createSite built the key as the name, a dash and RUN.
        String key = "crud-" + RUN;
        assertEquals(key, get("admin", REST + "site/" + id).json().get("key").asText());
        // exists returns the site with that key; for an unknown key it returns id 0 rather than
        // 404.
        assertEquals(id, get("admin", REST + "site/" + key + "/exists").json().get("id").asInt());
        assertEquals(0, get("admin", REST + "site/no-such-" + RUN + "/exists").json().get("id").asInt());
        JsonNode defaultSite = get("admin", REST + "site/default-site").json();
        // The default site has the key "global" and carries the defaultSite flag.
        assertEquals("global", defaultSite.get("key").asText());
        assertTrue(defaultSite.get("defaultSite").asBoolean());

        // The update sends the existing permission id, and the read-back shows that id kept with
        // the new type.
        int permissionId = site.get("viewPermission").get("id").asInt();
        JsonNode saved = call("admin", "PUT", REST + "site/" + id, "{\"id\":" + id + ",\"key\":\"" + key
                + "\",\"name\":\"Renamed\",\"logoName\":\"logo.png\",\"viewPermission\":{\"id\":" + permissionId
                + ",\"type\":\"logged-in-users\"}}").json();
        assertEquals("Renamed", saved.get("name").asText());
        JsonNode read = get("admin", REST + "site/" + id).json();
        assertEquals("logo.png", read.get("logoName").asText());
        assertEquals(permissionId, read.get("viewPermission").get("id").asInt());
        assertEquals("logged-in-users", read.get("viewPermission").get("type").asText());

        // The logo is written straight into the host's home under the site's images folder, so
        // deleteLogo has a file to remove.
        File logo = new File(TestHost.home(), "refinedtheme-jsd/sites/" + id + "/images/logo.png");
        logo.getParentFile().mkdirs();
        Files.write(logo.toPath(), new byte[] {1, 2, 3});
        String siteJson = "{\"id\":" + id + ",\"logoName\":\"logo.png\"}";
        // deleteLogo takes the site JSON naming the logo; with the file present it answers 200 and
        // removes the file.
        assertEquals(200, call("admin", "PUT", REST + "site/" + id + "/deleteLogo", siteJson).status);
        assertFalse(logo.exists());
        // A body without logoName gives 404.
        assertEquals(404, call("admin", "PUT", REST + "site/" + id + "/deleteLogo", "{\"id\":" + id + "}").status);

        // Deleting a site answers 204 with no body; afterwards GET and a second DELETE give 404.
        assertEquals(204, call("admin", "DELETE", REST + "site/" + id, null).status);
        assertEquals(404, get("admin", REST + "site/" + id).status);
        assertEquals(404, call("admin", "DELETE", REST + "site/" + id, null).status);
    }

    @Test
    public void sitesAreListedForThoseWhoMaySeeThemInStructureOrder() throws Exception {
        int anonymous = createSite("anon", "{\"type\":\"anonymous\"}").get("id").asInt();
        int loggedIn = createSite("logged", "{\"type\":\"logged-in-users\"}").get("id").asInt();
        // Groups are separated by ";"; the "vip" user sees this site in the listing below, the
        // "customer" user does not.
        int vip = createSite("vip", "{\"type\":\"group\",\"groups\":\"other-group;vip-customers\"}").get("id").asInt();
        int unstructured = createSite("nostructure", "{\"type\":\"anonymous\"}").get("id").asInt();
        // structure order is the reverse of creation order
        for (int siteId : new int[] {vip, loggedIn, anonymous}) {
            // Only these three sites get SITE nodes, so the unstructured site appears in none of
            // the listings below.
            assertEquals(200, call("admin", "POST", REST + "structure",
                    "{\"type\":\"SITE\",\"dataId\":" + siteId + ",\"parentId\":0,\"siteId\":0}").status);
        }

        // Anonymous callers see only the anonymous site, "customer" also sees the logged-in one,
        // and "vip" sees all three, each time in structure order.
        assertEquals(List.of(anonymous), visibleSites(null, anonymous, loggedIn, vip, unstructured));
        assertEquals(List.of(loggedIn, anonymous), visibleSites("customer", anonymous, loggedIn, vip, unstructured));
        assertEquals(List.of(vip, loggedIn, anonymous), visibleSites("vip", anonymous, loggedIn, vip, unstructured));
    }

    @Test
    public void siteAdministrationIsRefusedToNonAdmins() throws Exception {
        String key = "refused-" + RUN;
        assertEquals(401, call("customer", "POST", REST + "site",
                "{\"key\":\"" + key + "\",\"name\":\"Refused\",\"viewPermission\":{\"type\":\"anonymous\"}}").status);
        // An anonymous GET of the default site is refused too.
        assertEquals(401, call(null, "GET", REST + "site/default-site", null).status);
        // The refused create left nothing behind: the key still resolves to id 0.
        assertEquals(0, get("admin", REST + "site/" + key + "/exists").json().get("id").asInt());
    }

    private static JsonNode createSite(String name, String permission) throws Exception {
        TestHost.Reply reply = call("admin", "POST", REST + "site", "{\"key\":\"" + name + "-" + RUN
                + "\",\"name\":\"" + name + "\",\"viewPermission\":" + permission + "}");
        // The reply's text is the assertion message, so a failed create shows what came back.
        assertEquals(reply.toString(), 200, reply.status);
        return reply.json();
    }

    /** The ids among these that GET site lists for the user, in the order listed. */
    private static List<Integer> visibleSites(String user, int... ids) throws Exception {
        // The outer loop runs over the listing, so the result keeps its order: a listing of sites
        // x, vip, anon with the ids anon and vip gives [vip, anon].
        List<Integer> visible = new ArrayList<>();
        for (JsonNode site : get(user, REST + "site").json()) {
            for (int id : ids) {
                if (site.get("id").asInt() == id) {
                    visible.add(id);
                }
            }
        }
        return visible;
    }
}
