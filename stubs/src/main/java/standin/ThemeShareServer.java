// Stand-in for the Theme Share service (not its code): serves theme zips from a folder over HTTPS.
//
// The plug-in's utils/ThemeShareManager asks https://theme-share.example/rest/latest/theme/<id>, scans the answer
// for the "sourceUrl" property with a crude split on "," and downloads "https:" + sourceUrl as a theme zip.
// This server answers those two requests from a folder holding <id>.zip files:
//
//   GET /rest/latest/theme/{id}  {"id":12,"sourceUrl":"//theme-share.example/download/12.zip","name":"12.zip"}, 404 if no zip
//   GET /download/{id}.zip       the zip's bytes (application/zip), 404 if no zip
//
// The JSON is written compactly and in that order on purpose, because of how the plug-in scans it: a property only
// counts when its part starts right after a "," (no blank), so sourceUrl can be neither the first property (its
// part would start with "{") nor the last (its value would keep the closing "}"), and the value must hold no ":"
// after the scheme's, so sourceUrl names the host without a port.
//
// It listens on 127.0.0.1 only. A client JVM reaches it as theme-share.example with
//   -Djdk.net.hosts.file=stubs/theme-share/hosts
//   -Djavax.net.ssl.trustStore=stubs/theme-share/theme-share.p12
//   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
//
// Start (port 443 needs root): java -cp <stubs class path> standin.ThemeShareServer, settings as system properties:
//   theme-share.port      (443)
//   theme-share.folder    (stubs/theme-share/themes)
//   theme-share.keystore  (stubs/theme-share/theme-share.p12, a PKCS12 key store, password "changeit")
//   theme-share.password  (changeit)
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ThemeShareServer {
    public static final String DEFAULT_HOST_NAME = "theme-share.example";
    public static final String BIND_ADDRESS = "127.0.0.1";

    private final Server server;
    private final ServerConnector connector;

    private ThemeShareServer(Server server, ServerConnector connector) {
        this.server = server;
        this.connector = connector;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port, see {@link #getPort()}), serving the
     * {@code <id>.zip} files of themesFolder, with the key pair of the PKCS12 keyStore.
     */
    public static ThemeShareServer start(int port, File themesFolder, File keyStore, String password) throws Exception {
        if (themesFolder == null || !themesFolder.isDirectory()) {
            throw new IllegalArgumentException("No themes folder: " + themesFolder);
        }
        if (keyStore == null || !keyStore.isFile()) {
            throw new IllegalArgumentException("No key store: " + keyStore);
        }

        // Jetty would log through the class path's slf4j 1.5.11, older than Jetty 9.4 can call
        // (NoSuchMethodError in MessageFormatter.arrayFormat); log to stderr unless told otherwise.
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        }

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.getAbsolutePath());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(password);
        ssl.setKeyManagerPassword(password);

        HttpConfiguration http = new HttpConfiguration();
        http.setSecureScheme("https");
        http.setSecurePort(port);
        http.setSendServerVersion(false);
        http.addCustomizer(new SecureRequestCustomizer());

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server,
                new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(http));
        connector.setHost(BIND_ADDRESS);
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new ThemeShareServlet(themesFolder.getCanonicalFile())), "/*");
        server.setHandler(context);
        server.setStopAtShutdown(true);

        server.start();
        return new ThemeShareServer(server, connector);
    }

    /** The port it listens on. */
    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("theme-share.port", "443"));
        File folder = new File(System.getProperty("theme-share.folder", "stubs/theme-share/themes"));
        File keyStore = new File(System.getProperty("theme-share.keystore", "stubs/theme-share/theme-share.p12"));
        String password = System.getProperty("theme-share.password", "changeit");

        ThemeShareServer themeShare = start(port, folder, keyStore, password);
        String origin = "https://" + DEFAULT_HOST_NAME + (themeShare.getPort() == 443 ? "" : ":" + themeShare.getPort());
        System.out.println("Theme Share stand-in on " + BIND_ADDRESS + ":" + themeShare.getPort()
                + ", themes from " + folder.getCanonicalPath());
        System.out.println("  " + origin + "/rest/latest/theme/<id>");
        System.out.println("  " + origin + "/download/<id>.zip");
        themeShare.join();
    }

    static class ThemeShareServlet extends HttpServlet {
        private static final Pattern THEME = Pattern.compile("/rest/latest/theme/(\\d{1,9})/?");
        private static final Pattern DOWNLOAD = Pattern.compile("/download/(\\d{1,9})\\.zip");
        private static final Pattern HOST_NAME = Pattern.compile("[A-Za-z0-9.-]+");

        private final File themesFolder;
        private final ObjectMapper objectMapper = new ObjectMapper();

        ThemeShareServlet(File themesFolder) {
            this.themesFolder = themesFolder;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI().substring(request.getContextPath().length());

            Matcher theme = THEME.matcher(path);
            if (theme.matches()) {
                int id = Integer.parseInt(theme.group(1));
                File zip = themeZip(id);
                if (zip == null) {
                    notFound(response, "No theme " + id);
                    return;
                }
                Map<String, Object> json = new LinkedHashMap<String, Object>();
                json.put("id", id);
                json.put("sourceUrl", "//" + hostName(request) + "/download/" + id + ".zip");
                json.put("name", zip.getName());
                byte[] body = objectMapper.writeValueAsBytes(json);
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json;charset=UTF-8");
                response.setContentLength(body.length);
                response.getOutputStream().write(body);
                return;
            }

            Matcher download = DOWNLOAD.matcher(path);
            if (download.matches()) {
                int id = Integer.parseInt(download.group(1));
                File zip = themeZip(id);
                if (zip == null) {
                    notFound(response, "No theme " + id);
                    return;
                }
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/zip");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + zip.getName() + "\"");
                response.setContentLength((int) zip.length());
                Files.copy(zip.toPath(), response.getOutputStream());
                return;
            }

            notFound(response, "Not found");
        }

        private File themeZip(int id) {
            File zip = new File(themesFolder, id + ".zip");
            return zip.isFile() ? zip : null;
        }

        /** The host name the request came to (no port), theme-share.example if it is missing or odd. */
        private static String hostName(HttpServletRequest request) {
            String name = request.getServerName();
            return name != null && HOST_NAME.matcher(name).matches() ? name : DEFAULT_HOST_NAME;
        }

        private static void notFound(HttpServletResponse response, String message) throws IOException {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().println(message);
        }
    }
}
