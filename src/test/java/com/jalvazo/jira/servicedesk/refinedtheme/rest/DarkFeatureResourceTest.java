/*
 * Tests the dark-feature REST endpoints on the shared test host. An admin creates, renames and
 * deletes a feature. Agent, customer and anonymous callers get 401 on reading, posting and
 * deleting, and the stored features stay as they were. keysById reads the admin list into an
 * id-to-key map for the checks.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class DarkFeatureResourceTest {
    private static final String FEATURES = REST + "dark-feature";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void adminAddsRenamesAndDeletesADarkFeature() throws Exception {
        // The nanoTime suffix keeps keys apart from features left by other tests on the same
        // store.
        String key = "refinedtheme.dark." + System.nanoTime();
        JsonNode created = call("admin", "POST", FEATURES, "{\"key\":\"" + key + "\"}").json();
        int id = created.get("id").asInt();
        assertEquals(key, created.get("key").asText());
        assertEquals(key, keysById().get(id));

        // posting with the id of a stored feature saves that one instead of adding another
        JsonNode renamed = call("admin", "POST", FEATURES, "{\"id\":" + id + ",\"key\":\"" + key + ".v2\"}").json();
        assertEquals(id, renamed.get("id").asInt());
        Map<Integer, String> keys = keysById();
        assertEquals(key + ".v2", keys.get(id));
        // The old key is gone, which shows the POST replaced the stored feature rather than adding
        // a second one.
        assertFalse(keys.containsValue(key));

        // A successful delete answers 200 here, and a repeat delete answers 404.
        assertEquals(200, call("admin", "DELETE", FEATURES + "/" + id, null).status);
        assertNull(keysById().get(id));
        assertEquals(404, call("admin", "DELETE", FEATURES + "/" + id, null).status);
    }

    @Test
    public void darkFeaturesAreForAdminsOnly() throws Exception {
        String key = "refinedtheme.admin-only." + System.nanoTime();
        int id = call("admin", "POST", FEATURES, "{\"key\":\"" + key + "\"}").json().get("id").asInt();
        // A null user makes an anonymous request.
        for (String user : new String[] {"agent", "customer", null}) {
            assertEquals(401, get(user, FEATURES).status);
            assertEquals(401, call(user, "POST", FEATURES, "{\"key\":\"" + key + ".other\"}").status);
            assertEquals(401, call(user, "DELETE", FEATURES + "/" + id, null).status);
        }
        // After all refused calls, the feature still has its key and no ".other" feature was
        // stored.
        Map<Integer, String> keys = keysById();
        assertEquals(key, keys.get(id));
        assertFalse(keys.containsValue(key + ".other"));
    }

    private static Map<Integer, String> keysById() throws Exception {
        Map<Integer, String> keys = new HashMap<>();
        for (JsonNode feature : get("admin", FEATURES).json()) {
            // A later entry with the same id would overwrite an earlier one in the map.
            keys.put(feature.get("id").asInt(), feature.get("key").asText());
        }
        return keys;
    }
}
