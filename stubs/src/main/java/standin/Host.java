// Stand-in host (not Atlassian code): a plain Jira that loads the plug-in as Jira does and no more. It reads
// atlassian-plugin.xml, makes the host's services, runs the ActiveObjects upgrade tasks, creates the plug-in's
// components, signs users in with HTTP Basic against the data file and serves the plug-in's modules on Jetty.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import net.java.ao.RawEntity;

public class Host {
    private static final Logger JERSEY_LOG = Logger.getLogger("com.sun.jersey");
    private final Server server;
    private final HostActiveObjects activeObjects;
    private final Container container;

    private Host(Server server, HostActiveObjects activeObjects, Container container) {
        this.server = server;
        this.activeObjects = activeObjects;
        this.container = container;
    }

    /** Settings: host.home (the Jira home), host.port, host.data (the users, projects and desks). */
    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("host.home", "target/jira-home"));
        int port = Integer.parseInt(System.getProperty("host.port", "2990"));
        File data = new File(System.getProperty("host.data", "stubs/data.json"));
        Host host = start(home, port, data);
        System.out.println("Jira stand-in host is up at http://localhost:" + port
                + " (REST: http://localhost:" + port + "/rest/refinedtheme/1.0/)");
        host.server.join();
    }

    public static Host start(File home, int port, File dataFile) throws Exception {
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            // Jetty's slf4j logging needs a newer slf4j than ActiveObjects' 1.5
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
            System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        }
        JERSEY_LOG.setLevel(Level.WARNING);
        // Every plug-in class below is loaded through this one context class loader, so the
        // plug-in and the host share one class space, unlike Jira, which gives each plug-in its
        // own OSGi bundle class loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        PluginDescriptor descriptor = new PluginDescriptor(classLoader);
        HostData data = HostData.read(dataFile);
        home.mkdirs();
        String baseUrl = "http://localhost:" + port;

        // the host's services, reachable by type and through ComponentAccessor
        Container container = new Container();
        HostAuthenticationContext authenticationContext = new HostAuthenticationContext();
        HostUserStore users = new HostUserStore(data);
        container.add(authenticationContext);
        container.add(users);
        container.add(new HostPermissions(data));
        container.add(new HostProjectManager(data));
        container.add(new HostServiceDeskService(data));
        container.add(new HostPortalService(data));
        container.add(new HostServiceDeskPermissionService(data));
        container.add(new HostApplicationLinkService(data));
        container.add(new HostApplicationProperties(baseUrl));
        container.add(new HostJiraHome(home.getCanonicalFile()));
        container.add(new HostPluginAccessor(descriptor.getKey(), descriptor.getVersion()));
        container.add(new HostBuildUtilsInfo());
        container.add(new HostLicenseManager());
        container.add(new HostI18nResolver(descriptor, classLoader));
        container.add(new HostClusterLockService());
        container.add(new HostSoyTemplateRenderer(descriptor, classLoader));
        ComponentAccessor.initialiseWorker(container);

        // ActiveObjects: the descriptor's upgrade tasks and entities
        HostActiveObjects activeObjects =
                new HostActiveObjects(new File(home, "data/activeobjects"), descriptor.getKey());
        container.add(activeObjects);
        for (Element component : descriptor.modules("component")) {
            // Components are only declared here and are built when first asked for, by an upgrade
            // task, module or request. Jira instead creates a plug-in's components when it enables
            // the plug-in.
            container.addComponent(classLoader.loadClass(component.getAttribute("class")));
        }
        // The first ao module is taken without a check, so a descriptor with none fails here with
        // IndexOutOfBoundsException. Jira, by contrast, loads a plug-in that declares no
        // ActiveObjects module.
        Element ao = descriptor.modules("ao").get(0);
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element task : PluginDescriptor.children(ao, "upgradeTask")) {
            tasks.add((ActiveObjectsUpgradeTask) container.create(classLoader.loadClass(task.getTextContent().trim())));
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : PluginDescriptor.children(ao, "entity")) {
            @SuppressWarnings("unchecked")
            Class<? extends RawEntity<?>> entityClass =
                    (Class<? extends RawEntity<?>>) classLoader.loadClass(entity.getTextContent().trim());
            entities.add(entityClass);
        }
        activeObjects.upgrade(tasks, entities);

        // the web: sign-in in front of everything, then the plug-in's modules
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new SignInFilter(users, authenticationContext)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : descriptor.modules("rest")) {
            String packageName = PluginDescriptor.text(rest, "package");
            String path = "/rest" + rest.getAttribute("path");
            context.addServlet(new ServletHolder(new RestModule(container, packageName)),
                    path + "/" + rest.getAttribute("version") + "/*");
            context.addServlet(new ServletHolder(new RestModule(container, packageName)), path + "/latest/*");
        }
        for (Element servlet : descriptor.modules("servlet")) {
            Servlet instance = (Servlet) container.create(classLoader.loadClass(servlet.getAttribute("class")));
            for (Element pattern : PluginDescriptor.children(servlet, "url-pattern")) {
                context.addServlet(new ServletHolder(instance), "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        context.addServlet(new ServletHolder(new WebworkActions(descriptor, container, classLoader)), "/secure/*");
        for (Element filter : descriptor.modules("servlet-filter")) {
            Filter instance = (Filter) container.autowire(container.create(classLoader.loadClass(filter.getAttribute("class"))));
            for (Element pattern : PluginDescriptor.children(filter, "url-pattern")) {
                context.addFilter(new FilterHolder(instance), pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        ServletHolder customerPortal = new ServletHolder(new CustomerPortalPage(descriptor, container, classLoader, data));
        context.addServlet(customerPortal, "/servicedesk/customer/*");
        context.addServlet(customerPortal, "/browse/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return new Host(server, activeObjects, container);
    }

    public Container getContainer() {
        return container;
    }

    public void stop() throws Exception {
        server.stop();
        activeObjects.close();
    }

    /** Signs the user in from an HTTP Basic header; a request without one is anonymous. */
    private static class SignInFilter implements Filter {
        private final HostUserStore users;
        private final HostAuthenticationContext authenticationContext;

        SignInFilter(HostUserStore users, HostAuthenticationContext authenticationContext) {
            this.users = users;
            this.authenticationContext = authenticationContext;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            ApplicationUser user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                user = credentials.length == 2 ? users.authenticate(credentials[0], credentials[1]) : null;
                if (user == null) {
                    ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            authenticationContext.setLoggedInUser(user);
            try {
                chain.doFilter(request, response);
            } finally {
                authenticationContext.setLoggedInUser(null);
            }
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }
}
