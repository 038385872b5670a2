/*
 * Tests the category REST endpoints on the shared test host: creation, listing, renaming and
 * deletion by an admin, and the status codes for refused or malformed requests. It then checks
 * that RefinedPermissionManager, taken straight from the host, lists a group-restricted category
 * for a user in that group.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HostUserStore;

public class CategoryResourceTest {
    /**
     * A base-36 nano-time suffix keeps this run's keys apart from categories that earlier runs
     * left on the same store; the second test adds "-vip" to get its own key.
     */
    private static final String KEY = "faq-" + Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void adminCreatesListsRenamesAndDeletesACategoryThatTheClientViewShows() throws Exception {
        // A customer is refused with 401 before anything is stored, so the admin's later POST with
        // the same key does not collide.
        assertEquals(401, call("customer", "POST", REST + "category",
                "{\"key\":\"" + KEY + "\",\"viewPermission\":{\"type\":\"anonymous\"}}").status);
        // A JSON null body is rejected with 400 rather than creating an empty category.
        assertEquals(400, call("admin", "POST", REST + "category", "null").status);
        JsonNode category = call("admin", "POST", REST + "category", "{\"key\":\"" + KEY
                + "\",\"name\":\"FAQ\",\"viewPermission\":{\"type\":\"logged-in-users\"}}").json();
        int id = category.get("id").asInt();
        JsonNode listed = null;
        // Keeps the last listed entry whose id matches. If none matches, listed stays null and the
        // next line throws NullPointerException instead of failing an assertion.
        for (JsonNode each : get("admin", REST + "category").json()) {
            listed = each.get("id").asInt() == id ? each : listed;
        }
        assertEquals(KEY, listed.get("key").asText());

        // The update body carries the id of the stored view permission next to the new name.
        int permissionId = category.get("viewPermission").get("id").asInt();
        call("admin", "PUT", REST + "category/" + id, "{\"key\":\"" + KEY
                + "\",\"name\":\"Questions\",\"viewPermission\":{\"id\":" + permissionId + ",\"type\":\"logged-in-users\"}}");
        assertEquals("Questions", get("admin", REST + "category/" + id).json().get("name").asText());
        // The customer is logged in, so a logged-in-users permission lets the client view serve
        // the category by its key.
        assertEquals(200, get("customer", REST + "client/category/" + KEY).status);

        assertEquals(204, call("admin", "DELETE", REST + "category/" + id, null).status);
        assertEquals(404, get("admin", REST + "category/" + id).status);
        // A second delete of the same id gives 404, not 204.
        assertEquals(404, call("admin", "DELETE", REST + "category/" + id, null).status);
    }

    @Test
    public void categoriesAskedForAUserAreThoseThatUserMaySee() throws Exception {
        int id = call("admin", "POST", REST + "category", "{\"key\":\"" + KEY + "-vip\",\"name\":\"VIP\","
                + "\"viewPermission\":{\"type\":\"group\",\"groups\":\"vip-customers\"}}").json().get("id").asInt();
        // The user vip, password vip, comes from the host's data and belongs to vip-customers; the
        // next line asks the permission manager directly, not over REST.
        ApplicationUser vip = TestHost.component(HostUserStore.class).authenticate("vip", "vip");
        List<Category> categories = TestHost.component(RefinedPermissionManager.class).getCategoriesForUser(vip);
        assertTrue(categories.stream().anyMatch(category -> category.getId() == id));
    }
}
