// Stand-in host (not Atlassian code): Jira's webwork1 action dispatcher for a plug-in's <webwork1> actions.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.CommonsLogLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.w3c.dom.Element;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ServletActionContext;
import webwork.config.Configuration;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

/**
 * Serves /secure/&lt;alias&gt;.jspa for the actions of the plug-in's &lt;webwork1&gt; modules, as Jira does: a
 * multipart request is wrapped in webwork's MultiPartRequestWrapper (the parser from webwork.properties),
 * webwork's ServletActionContext is set, the action is created and autowired by the plug-in's container, webwork's
 * BeanUtil hands it the request parameters and it is executed. A result with a &lt;view&gt; is rendered with
 * Velocity as HTML, with the action as $action and the plug-in's i18n as $i18n; any other result is answered as
 * text, "input" and "error" with 400, any other with 200, an exception with 500 and its message.
 */
public class WebworkActions extends HttpServlet {
    private final Container container;
    private final Map<String, Class<?>> actions = new HashMap<>();
    private final Set<String> adminOnly = new HashSet<>();
    private final Map<String, String> views = new HashMap<>();
    private final VelocityEngine velocity = new VelocityEngine();

    public WebworkActions(PluginDescriptor descriptor, Container container, ClassLoader classLoader)
            throws ClassNotFoundException {
        this.container = container;
        for (Element module : descriptor.modules("webwork1")) {
            for (Element actionList : PluginDescriptor.children(module, "actions")) {
                for (Element action : PluginDescriptor.children(actionList, "action")) {
                    String alias = action.getAttribute("alias");
                    actions.put(alias, classLoader.loadClass(action.getAttribute("name")));
                    // Only roles-required="admin" is enforced; Jira also checks other values such
                    // as sysadmin and use, which pass unchecked here.
                    if ("admin".equals(action.getAttribute("roles-required"))) {
                        adminOnly.add(alias);
                    }
                    for (Element view : PluginDescriptor.children(action, "view")) {
                        views.put(alias + ":" + view.getAttribute("name"), view.getTextContent().trim());
                    }
                }
            }
        }
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, CommonsLogLogChute.class.getName());
        // Every view location is loaded from the class path and rendered with Velocity, including
        // locations that Jira would render as JSP.
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.init();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String alias = path.endsWith(".jspa") ? path.substring(0, path.length() - ".jspa".length()) : path;
        Class<?> actionClass = actions.get(alias);
        if (actionClass == null) {
            answer(response, HttpServletResponse.SC_NOT_FOUND, "No action " + path);
            return;
        }
        // roles-required="admin": as Jira does, only administrators reach the action
        if (adminOnly.contains(alias) && !container.getComponent(GlobalPermissionManager.class).hasPermission(
                GlobalPermissionKey.ADMINISTER, container.getComponent(JiraAuthenticationContext.class).getLoggedInUser())) {
            answer(response, HttpServletResponse.SC_UNAUTHORIZED, "Administrators only");
            return;
        }
        File uploadDir = Files.createTempDirectory("webwork-upload").toFile();
        ActionContext.setContext(new ActionContext());
        try {
            HttpServletRequest actionRequest = request.getContentType() != null
                    && request.getContentType().startsWith("multipart/")
                    ? new MultiPartRequestWrapper(request, uploadDir.getPath(),
                            Integer.valueOf((String) Configuration.get("webwork.multipart.maxSize")))
                    : request;
            ServletActionContext.setContext(actionRequest, response, getServletContext(), alias);
            Action action = (Action) container.autowire(container.create(actionClass));
            BeanUtil.setProperties(actionRequest.getParameterMap(), action);
            String result = action.execute();
            String view = views.get(alias + ":" + result);
            if (view != null) {
                render(response, action, view);
                return;
            }
            answer(response, Action.INPUT.equals(result) || Action.ERROR.equals(result)
                    ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK, result);
        } catch (Exception e) {
            answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause(e).getMessage());
        } finally {
            ActionContext.setContext(null);
            FileUtils.deleteQuietly(uploadDir);
        }
    }

    private void render(HttpServletResponse response, Action action, String location) throws IOException {
        // The template sees only $action and $i18n, whereas Jira's Velocity views also get the
        // request and other helper objects.
        VelocityContext context = new VelocityContext();
        context.put("action", action);
        context.put("i18n", container.getComponent(I18nResolver.class));
        StringWriter page = new StringWriter();
        velocity.mergeTemplate(location, StandardCharsets.UTF_8.name(), context, page);
        response.setContentType("text/html;charset=UTF-8");
        response.getOutputStream().write(page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The exception behind reflection's and the container's wrappers and behind those that only repeat it. */
    private static Throwable cause(Throwable thrown) {
        Throwable cause = thrown.getCause();
        if (cause != null && (thrown instanceof InvocationTargetException || thrown.getMessage() == null
                || thrown.getMessage().equals(cause.toString()) || thrown.getMessage().startsWith("cannot create"))) {
            return cause(cause);
        }
        return thrown;
    }

    private static void answer(HttpServletResponse response, int status, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getOutputStream().write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
    }
}
