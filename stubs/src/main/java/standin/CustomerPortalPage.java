// Stand-in host (not Atlassian code): Service Desk's customer portal pages and Jira's issue page, reduced to what
// the plug-in meets there. /servicedesk/customer/portal/<portalId>/... names the desk in view, /browse/<issue key>
// the issue; the page evaluates the conditions of the descriptor's customer portal web resources with the context Jira gives and
// lists the web resources it includes.
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;

public class CustomerPortalPage extends HttpServlet {
    private static final String CONTEXT = "customerportal";
    private final Map<String, Condition> webResources = new HashMap<>();
    private final HostData data;

    public CustomerPortalPage(PluginDescriptor descriptor, Container container, ClassLoader classLoader, HostData data)
            throws ReflectiveOperationException {
        this.data = data;
        for (Element webResource : descriptor.modules("web-resource")) {
            if (!CONTEXT.equals(PluginDescriptor.text(webResource, "context"))) {
                continue;
            }
            // Only the first condition element is read, and its invert attribute and any params
            // are passed on as they stand. The Atlassian plug-ins framework instead combines every
            // condition of a web-resource and can invert one. A web-resource with no condition is
            // stored with null and always listed.
            Element conditionElement = PluginDescriptor.first(webResource, "condition");
            Condition condition = null;
            if (conditionElement != null) {
                condition = (Condition) container.create(classLoader.loadClass(conditionElement.getAttribute("class")));
                Map<String, String> params = new HashMap<>();
                for (Element param : PluginDescriptor.children(conditionElement, "param")) {
                    params.put(param.getAttribute("name"), param.getAttribute("value"));
                }
                condition.init(params);
            }
            webResources.put(descriptor.getKey() + ":" + webResource.getAttribute("key"), condition);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        Map<String, Object> context = new HashMap<>();
        String view = request.getRequestURI();
        if (request.getServletPath().equals("/browse") && path.length == 1) {
            context.put("issue", issue(path[0]));
        } else if (path.length >= 2 && path[0].equals("portal")) {
            HostData.ServiceDeskEntry desk = data.serviceDesks.stream()
                    .filter(d -> d.portal != null && String.valueOf(d.portal.id).equals(path[1]))
                    .findFirst().orElse(null);
            if (desk == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            context.put("serviceDeskId", desk.id);
        }
        StringBuilder page = new StringBuilder("<html><body><h1>" + view + "</h1><ul>");
        for (Map.Entry<String, Condition> webResource : webResources.entrySet()) {
            if (webResource.getValue() == null || webResource.getValue().shouldDisplay(context)) {
                page.append("<li class=\"web-resource\">").append(webResource.getKey()).append("</li>");
            }
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.append("</ul></body></html>").toString());
    }

    /** The issue with this key (KEY-number), in the project of that key. */
    private Issue issue(String key) {
        HostData.ProjectEntry entry = data.projects.stream()
                .filter(p -> key.startsWith(p.key + "-")).findFirst().orElse(null);
        Project project = entry == null ? null : new HostProject(entry.id, entry.key, entry.name);
        return () -> project;
    }
}
