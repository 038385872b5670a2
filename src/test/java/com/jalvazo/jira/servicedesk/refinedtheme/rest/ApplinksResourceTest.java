/*
 * Tests the external-content REST endpoints against a local com.sun.net.httpserver server. The
 * server records the raw path and query of each request and answers with a fixed JSON body, or
 * with 401 and an XML body for paths under /rest/api/content/denied. Class setup starts that
 * server, finds a port that is bound and then released, and writes a copy of TestHost.DATA with
 * two applicationLinks: one to the server and one to the released port. Before each test the host
 * is restarted on that data unless it already runs with links. A test that drops the links leaves
 * the host without them, and the next @Before brings them back.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The external calls over the application links, against a stand-in Confluence of the test. */
public class ApplinksResourceTest {
    /**
     * The exact body the server sends on success; tests compare the endpoint's reply with it
     * character for character, so the endpoint must pass the body through unchanged.
     */
    private static final String CONFLUENCE_BODY = "{\"results\":[{\"id\":\"12345\",\"title\":\"VPN\"}]}";
    /**
     * The displayUrl of the second link; the offline test sends it as searchSource to pick that
     * link instead of conf1.
     */
    private static final String OFFLINE = "https://offline.example";

    private static HttpServer confluence;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile. Holds
     * rawPath + "?" + rawQuery of the latest request, so a request without a query ends in
     * "?null".
     */
    private static volatile String requested;
    /**
     * Temp JSON file with both links, built once and reused by every restart that wants links.
     */
    private static File linkedData;
    private static boolean linked;

    @BeforeClass
    public static void startConfluence() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        confluence = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        confluence.createContext("/", exchange -> {
            // Raw forms keep the percent-encoding as sent, so tests can check how the endpoint
            // encoded each parameter.
            requested = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            boolean denied = requested.startsWith("/rest/api/content/denied");
            byte[] body = (denied ? "<status><status-code>401</status-code></status>" : CONFLUENCE_BODY)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(denied ? 401 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        confluence.start();

        // The socket is bound to a free port and closed at once, so nothing listens there; the
        // second link points at it to make the call fail on connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(TestHost.DATA);
        // conf1 targets the running server and conf2 the closed port; their displayUrls differ, so
        // searchSource can choose between them.
        data.put("applicationLinks", mapper.readTree("[{\"id\":\"conf1\",\"name\":\"Confluence\","
                + "\"displayUrl\":\"https://confluence.example\",\"url\":\"http://127.0.0.1:"
                + confluence.getAddress().getPort() + "\"}, {\"id\":\"conf2\",\"name\":\"Offline\","
                + "\"displayUrl\":\"" + OFFLINE + "\",\"url\":\"http://127.0.0.1:" + closedPort + "\"}]"));
        linkedData = File.createTempFile("data-applinks", ".json");
        linkedData.deleteOnExit();
        mapper.writeValue(linkedData, data);
    }

    @Before
    public void linkConfluence() throws Exception {
        useLinks(true);
    }

    @AfterClass
    public static void stopConfluence() throws Exception {
        confluence.stop(0);
        // Puts the host back on the plain data, so test classes that run later find it without
        // links.
        useLinks(false);
    }

    @Test
    public void contentSearchReachesConfluenceWithItsParametersEncoded() throws Exception {
        String cql = URLEncoder.encode("type=page AND text~\"vpn\"", "UTF-8");
        TestHost.Reply reply = get("customer", REST + "external/confluence-content?cql=" + cql + "&limit=3");

        assertEquals(200, reply.status);
        assertEquals(CONFLUENCE_BODY, reply.body);
        assertTrue(requested, requested.startsWith("/rest/api/content/search?"));
        // The query is split on '&', so the checks below hold whatever order the endpoint puts the
        // parameters in.
        List<String> parameters = Arrays.asList(requested.substring(requested.indexOf('?') + 1).split("&"));
        assertTrue(requested, parameters.contains("cql=type%3Dpage+AND+text%7E%22vpn%22"));
        assertTrue(requested, parameters.contains("limit=3"));
    }

    @Test
    public void pageAndQuestionsReachTheirConfluencePaths() throws Exception {
        assertEquals(CONFLUENCE_BODY,
                get("customer", REST + "external/confluence-content/12345?expand=body.view").body);
        assertEquals("/rest/api/content/12345?expand=body.view", requested);

        assertEquals(CONFLUENCE_BODY,
                get("customer", REST + "external/confluence-questions?query=vpn+setup&spaceKey=IT").body);
        // An exact match, so the forwarded query must be start=0, type=question, the caller's
        // query, limit=5 and then spaceKey, in this order.
        assertEquals("/rest/questions/1.0/search?start=0&type=question&query=vpn+setup&limit=5&spaceKey=IT",
                requested);
    }

    @Test
    public void confluenceRefusalAndUnreachableLinkAreReportedWithTheLink() throws Exception {
        // The server answers 401 for this path; the endpoint keeps that status and reports type
        // permission. With no searchSource given, the reply names conf1.
        TestHost.Reply denied = get("customer", REST + "external/confluence-content/denied");
        assertEquals(401, denied.status);
        assertEquals("permission", denied.json().get("type").asText());
        assertEquals("conf1", denied.json().get("id").asText());

        // searchSource picks conf2 by its displayUrl. Its closed port makes the call fail, and the
        // failure is reported as 400 with type exception and the id conf2.
        TestHost.Reply offline = get("customer", REST + "external/confluence-content?cql=vpn&searchSource="
                + URLEncoder.encode(OFFLINE, "UTF-8"));
        assertEquals(400, offline.status);
        assertEquals("exception", offline.json().get("type").asText());
        assertEquals("conf2", offline.json().get("id").asText());
    }

    @Test
    public void anonymousCallersAreRefusedWhenTheDefaultSiteIsNotAnonymous() throws Exception {
        // Cleared first, so the assertNull at the end shows that none of the three refused calls
        // reached the server.
        requested = null;
        assertEquals(401, get(null, REST + "external/confluence-content?cql=vpn").status);
        assertEquals(401, get(null, REST + "external/confluence-content/12345").status);
        assertEquals(401, get(null, REST + "external/confluence-questions?query=vpn").status);
        assertNull(requested);
    }

    @Test
    public void withoutALinkTheCallIsNotConfigured() throws Exception {
        // Restarts on the plain data; the next test's @Before restarts with the links again.
        useLinks(false);
        TestHost.Reply reply = get("customer", REST + "external/confluence-content?cql=vpn");

        assertEquals(501, reply.status);
        JsonNode message = reply.json();
        assertEquals("not-configured", message.get("type").asText());
        // The expected text is read from the refinedtheme resource bundle, so the test follows any
        // change to that message.
        assertEquals(ResourceBundle.getBundle("refinedtheme").getString("rw.applink.not-configured"),
                message.get("message").asText());
    }

    /** Restarts the host on a fresh Jira home with or without the links, unless it is up that way. */
    private static void useLinks(boolean links) throws Exception {
        // Comparing with the flag skips the restart when the host already runs the wanted data.
        // Each restart gets a new temp home directory, so the host starts from an empty home.
        if (linked != links) {
            TestHost.restart(Files.createTempDirectory("jira-home").toFile(), links ? linkedData : TestHost.DATA);
            linked = links;
        }
    }
}
