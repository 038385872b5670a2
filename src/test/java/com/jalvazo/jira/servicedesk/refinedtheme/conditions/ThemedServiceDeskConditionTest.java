package com.jalvazo.jira.servicedesk.refinedtheme.conditions;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.setPortalTheme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThemedServiceDeskConditionTest {
    private static final String WEB_RESOURCE =
            "<li class=\"web-resource\">com.jalvazo.jira.servicedesk.refinedtheme:themed-service-desk</li>";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @AfterClass
    public static void unthemePortal() throws Exception {
        setPortalTheme(2, 0);
    }

    @Test
    public void themedDeskIncludesTheWebResourceOnItsPortalAndItsProjectsIssues() throws Exception {
        setPortalTheme(2, get("admin", REST + "theme").json().get(0).get("id").asInt());

        assertTrue(includesWebResource("/servicedesk/customer/portal/2/create/1"));
        assertTrue(includesWebResource("/browse/HR-1"));
    }

    @Test
    public void unthemedOrUnknownDeskLeavesItOut() throws Exception {
        setPortalTheme(1, 0);

        assertFalse(includesWebResource("/servicedesk/customer/portal/1/create/1"));
        assertFalse(includesWebResource("/browse/IT-1"));
        assertFalse(includesWebResource("/browse/ZZ-1"));
    }

    private static boolean includesWebResource(String page) throws IOException {
        TestHost.Reply reply = get("customer", page);
        assertEquals(200, reply.status);
        return reply.body.contains(WEB_RESOURCE);
    }
}
