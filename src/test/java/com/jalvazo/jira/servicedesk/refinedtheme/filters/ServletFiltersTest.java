package com.jalvazo.jira.servicedesk.refinedtheme.filters;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.setPortalTheme;
import static org.junit.Assert.assertEquals;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServletFiltersTest {
    private static final String CUSTOMER = "/servicedesk/customer/";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @AfterClass
    public static void unthemePortal() throws Exception {
        setPortalTheme(2, 0);
    }

    @Test
    public void portalFilterRedirectsTheThemedPortalAndItsRequestsOnly() throws Exception {
        setPortalTheme(2, get("admin", REST + "theme").json().get(0).get("id").asInt());
        setPortalTheme(1, 0);

        assertRedirect("/plugins/servlet/desk/portal/2", CUSTOMER + "portal/2");
        assertRedirect("/plugins/servlet/desk/portal/2/HR-1", CUSTOMER + "portal/2/HR-1");
        assertEquals(200, get("customer", CUSTOMER + "portal/1").status);
        assertEquals(200, get("customer", CUSTOMER + "portal/1/IT-1").status);
        assertEquals(200, get("customer", CUSTOMER + "portal/").status);
    }

    @Test
    public void portalsFilterRedirectsOnlyWhenThemingIsGloballyActivated() throws Exception {
        assertEquals(200, get("customer", CUSTOMER + "portals").status);
        setGlobalTheming(true);
        try {
            assertRedirect("/plugins/servlet/desk", CUSTOMER + "portals");
        } finally {
            setGlobalTheming(false);
        }
    }

    @Test
    public void categoryFilterRedirectsTheCategoryPageButNotThePagesBelowIt() throws Exception {
        assertRedirect("/plugins/servlet/desk/category/hardware", CUSTOMER + "category/hardware");
        assertEquals(200, get("customer", CUSTOMER + "category/hardware/x").status);
    }

    private static void assertRedirect(String target, String path) throws IOException {
        TestHost.Reply reply = get("customer", path);
        assertEquals(302, reply.status);
        assertEquals(TestHost.baseUrl() + target, reply.location);
    }

    private static void setGlobalTheming(boolean activated) {
        SettingManager settingManager = TestHost.component(SettingManager.class);
        Setting setting = settingManager.getSetting();
        setting.setIsThemingGloballyActivated(activated);
        settingManager.saveSetting(setting);
    }
}
