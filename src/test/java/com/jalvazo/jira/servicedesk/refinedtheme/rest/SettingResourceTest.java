/*
 * Checks the settings REST resource on a host without a valid licence: an admin can read settings,
 * a REST save is refused, and a save through the SettingManager component shows up in the next
 * REST read. Customers and anonymous callers are refused with 401.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingResourceTest {
    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void adminReadsSettingsWithTheLicenceRefused() throws Exception {
        JsonNode setting = get("admin", REST + "settings").json();
        // The host runs without a valid licence, so the settings report isValidLicense as false.
        assertFalse(setting.get("isValidLicense").asBoolean());
    }

    @Test
    public void savingIsRefusedWithoutLicenceAndRunsThroughTheSettingManagerBehindIt() throws Exception {
        // Without a licence the REST save answers 395, not 200.
        assertEquals(395, call("admin", "PUT", REST + "settings", "{\"helpCenterName\":\"Desk\"}").status);

        // The manager is taken from the host, so saving through it and reading back over REST
        // shows both work on the same stored setting.
        SettingManager settingManager = TestHost.component(SettingManager.class);
        Setting setting = settingManager.getSetting();
        setting.setHelpCenterName("Our Help Center");
        settingManager.saveSetting(setting);
        assertEquals("Our Help Center", get("admin", REST + "settings").json().get("helpCenterName").asText());
    }

    @Test
    public void settingsAreForAdminsOnly() throws Exception {
        assertEquals(401, get("customer", REST + "settings").status);
        // A null user sends the request anonymously.
        assertEquals(401, get(null, REST + "settings").status);
    }
}
