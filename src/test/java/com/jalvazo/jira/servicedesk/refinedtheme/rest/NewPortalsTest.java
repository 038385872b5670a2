/*
 * Restarts the host for this class on a fresh home with a copy of TestHost.DATA. The copy adds
 * project 10002 (OPS) and puts service desk 3 for it at the head of serviceDesks. Afterwards the
 * host is restarted on a fresh home with the plain data, so later classes do not see desk 3. The
 * tests save desk 3 and look up portal 2, then try a first portal save with an unknown theme
 * followed by a plain one.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Portal rows that the plug-in creates, on a fresh store whose first service desk, 3, has no portal. */
public class NewPortalsTest {
    @BeforeClass
    public static void startHostWithADeskWithoutAPortal() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(TestHost.DATA);
        ((ArrayNode) data.get("projects")).add(mapper.readTree("{\"id\":10002,\"key\":\"OPS\",\"name\":\"Ops\",\"admins\":[]}"));
        ((ArrayNode) data.get("serviceDesks")).insert(0, mapper.readTree("{\"id\":3,\"projectId\":10002,\"agents\":[]}"));
        File dataFile = File.createTempFile("data", ".json");
        mapper.writeValue(dataFile, data);
        TestHost.restart(Files.createTempDirectory("jira-home").toFile(), dataFile);
    }

    @AfterClass
    public static void leaveAFreshHost() throws Exception {
        TestHost.restart(Files.createTempDirectory("jira-home").toFile(), TestHost.DATA);
    }

    @Test
    public void deskWithoutAPortalIsSavedAndPassedOverWhenAPortalIsLookedUp() throws Exception {
        // The body carries only serviceDeskId; the save for desk 3 must still answer 200.
        assertEquals(200, call("admin", "PUT", REST + "portal/3", "{\"serviceDeskId\":3}").status);
        assertEquals(200, get("admin", REST + "client/portal/2").status);
    }

    @Test
    public void refusedFirstSaveOfAPortalLeavesNoRowBehind() throws Exception {
        // themeId 999 is not in the data, so the save is refused with 404; the plain save right
        // after must then answer 200.
        assertEquals(404, call("admin", "PUT", REST + "portal/1", "{\"serviceDeskId\":1,\"themeId\":999}").status);
        assertEquals(200, call("admin", "PUT", REST + "portal/1", "{\"serviceDeskId\":1}").status);
    }
}
