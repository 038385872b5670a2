// Stand-in for the Theme Share service (not its code): serves the theme zips of a folder over HTTPS, on 127.0.0.1.
//   GET /rest/latest/theme/<id>  {"id":12,"sourceUrl":"//theme-share.example/download/12.zip","name":"12.zip"}
//   GET /download/<id>.zip       the zip
// both 404 for an id with no <id>.zip. The plug-in's ThemeShareManager finds sourceUrl by splitting the JSON text
// at "," and ":", so it is written compactly, neither first nor last, and names no port.
// A client JVM reaches it as theme-share.example with -Djdk.net.hosts.file=stubs/theme-share/hosts and trusts it
// with -Djavax.net.ssl.trustStore=stubs/theme-share/theme-share.p12 (PKCS12, password changeit).
// Start (port 443 needs root), settings as system properties theme-share.port (443), theme-share.folder
// (stubs/theme-share/themes), theme-share.keystore (stubs/theme-share/theme-share.p12), theme-share.password.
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
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ThemeShareServer extends HttpServlet {
    private static final Pattern THEME = Pattern.compile("/rest/latest/theme/(\\d+)/?");
    private static final Pattern DOWNLOAD = Pattern.compile("/download/(\\d+)\\.zip");

    private final File themesFolder;
    private transient Server server;

    private ThemeShareServer(File themesFolder) {
        this.themesFolder = themesFolder;
    }

    /** Starts it on 127.0.0.1:port with the key pair of the PKCS12 key store. */
    public static ThemeShareServer start(int port, File themesFolder, File keyStore, String password) throws Exception {
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            // Jetty's slf4j logging needs a newer slf4j than ActiveObjects' 1.5
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.getAbsolutePath());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(password);
        ThemeShareServer themeShare = new ThemeShareServer(themesFolder);
        themeShare.server = new Server();
        ServerConnector connector = new ServerConnector(themeShare.server, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        themeShare.server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(themeShare), "/*");
        themeShare.server.setHandler(context);
        themeShare.server.start();
        return themeShare;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(System.getProperty("theme-share.folder", "stubs/theme-share/themes"));
        ThemeShareServer themeShare = start(Integer.parseInt(System.getProperty("theme-share.port", "443")), folder,
                new File(System.getProperty("theme-share.keystore", "stubs/theme-share/theme-share.p12")),
                System.getProperty("theme-share.password", "changeit"));
        System.out.println("Theme Share stand-in is up at https://theme-share.example (127.0.0.1), themes from "
                + folder.getCanonicalPath());
        themeShare.server.join();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher theme = THEME.matcher(request.getRequestURI());
        Matcher download = DOWNLOAD.matcher(request.getRequestURI());
        String id = theme.matches() ? theme.group(1) : download.matches() ? download.group(1) : null;
        File zip = new File(themesFolder, id + ".zip");
        if (id == null || !zip.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (theme.matches()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", Integer.valueOf(id));
            json.put("sourceUrl", "//" + request.getServerName() + "/download/" + id + ".zip");
            json.put("name", zip.getName());
            response.setContentType("application/json;charset=UTF-8");
            new ObjectMapper().writeValue(response.getOutputStream(), json);
        } else {
            response.setContentType("application/zip");
            Files.copy(zip.toPath(), response.getOutputStream());
        }
    }
}
