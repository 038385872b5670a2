// Stand-in host (not Atlassian code): Jira's webwork1 action dispatcher for a plug-in's <webwork1> actions.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ResultException;
import webwork.action.ServletActionContext;
import webwork.config.Configuration;
import webwork.multipart.MultiPartRequest;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Serves {@code /secure/<alias>.jspa} (and {@code /secure/<alias>!<command>.jspa}) for the actions of the
 * plug-in's {@code <webwork1>} modules, as Jira's webwork1 dispatcher does: a multipart request is wrapped in
 * webwork's {@link MultiPartRequestWrapper} (parser, save directory and maximum size from webwork's
 * {@link Configuration}, i.e. webwork.properties on the class path), webwork's {@link ServletActionContext} is
 * set for the request, the action is created and autowired by the plug-in's container, the request parameters
 * are handed to its public String setters and it is executed. There are no views: the result is answered as
 * text, "success" (and any other result) with 200, "input" and "error" with 400, an exception with 500.
 * Map it at {@code /secure/*} in a context with sessions (webwork's action context holds the session).
 */
public class WebworkActions extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(WebworkActions.class);
    private static final String EXTENSION = ".jspa";
    /** The request attribute webwork's ActionSupport.execute answers with (an unreadable multipart request). */
    private static final String RESULT_EXCEPTION = "webwork.action.ResultException";

    private final transient Container container;
    private final Map<String, Class<?>> actions = new LinkedHashMap<>();
    private final Set<String> adminOnly = new HashSet<>();
    private final String saveDir;
    private final int maxSize;
    private final String encoding;

    public WebworkActions(PluginDescriptor descriptor, Container container, ClassLoader classLoader) {
        this.container = container;
        for (Element module : descriptor.modules("webwork1")) {
            for (Element actionList : PluginDescriptor.children(module, "actions")) {
                for (Element action : PluginDescriptor.children(actionList, "action")) {
                    String className = action.getAttribute("name").trim();
                    String alias = action.getAttribute("alias").trim();
                    if ("admin".equals(action.getAttribute("roles-required"))) {
                        adminOnly.add(alias);
                    }
                    Class<?> actionClass;
                    try {
                        actionClass = classLoader.loadClass(className);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException("webwork1 action " + alias + ": no class " + className, e);
                    }
                    if (!Action.class.isAssignableFrom(actionClass)) {
                        throw new IllegalStateException("webwork1 action " + alias + ": " + className
                                + " is not a webwork action");
                    }
                    actions.put(alias.isEmpty() ? actionClass.getSimpleName() : alias, actionClass);
                }
            }
        }
        String parser = setting("webwork.multipart.parser");
        if (!"cos".equals(parser)) {
            throw new IllegalStateException("webwork.multipart.parser is " + parser + "; the host has webwork's cos"
                    + " parser only: put a webwork.properties with webwork.multipart.parser=cos on the class path");
        }
        String dir = setting("webwork.multipart.saveDir");
        this.saveDir = dir == null || dir.trim().isEmpty() ? null : dir.trim();
        int size;
        try {
            size = Integer.parseInt(setting("webwork.multipart.maxSize").trim());
        } catch (RuntimeException e) {
            size = Integer.MAX_VALUE;
        }
        this.maxSize = size;
        String configuredEncoding = setting("webwork.i18n.encoding");
        this.encoding = configuredEncoding == null || configuredEncoding.trim().isEmpty()
                ? null : configuredEncoding.trim();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo();
        String name = path == null ? null : path.substring(1);
        if (name == null || name.contains("/") || !name.endsWith(EXTENSION)) {
            answer(response, HttpServletResponse.SC_NOT_FOUND, "No action at " + request.getRequestURI());
            return;
        }
        name = name.substring(0, name.length() - EXTENSION.length());
        int bang = name.indexOf('!');
        String alias = bang < 0 ? name : name.substring(0, bang);
        String command = bang < 0 ? null : name.substring(bang + 1);
        Class<?> actionClass = actions.get(alias);
        if (actionClass == null) {
            answer(response, HttpServletResponse.SC_NOT_FOUND, "No action with alias " + alias);
            return;
        }
        // roles-required="admin": as Jira does, only administrators reach the action
        if (adminOnly.contains(alias) && !container.getComponent(GlobalPermissionManager.class).hasPermission(
                GlobalPermissionKey.ADMINISTER, container.getComponent(JiraAuthenticationContext.class).getLoggedInUser())) {
            answer(response, HttpServletResponse.SC_UNAUTHORIZED, "Administrators only");
            return;
        }

        if (encoding != null) {
            try {
                request.setCharacterEncoding(encoding);
            } catch (UnsupportedEncodingException e) {
                // webwork ignores it too
            }
        }
        File uploadDir = null;
        HttpServletRequest actionRequest = request;
        if (MultiPartRequest.isMultiPart(request)) {
            uploadDir = createUploadDir();
            try {
                actionRequest = new MultiPartRequestWrapper(request, uploadDir.getPath(), maxSize);
            } catch (IOException e) {
                // as webwork's ServletDispatcher: the action answers "error" with the reason
                request.setAttribute(RESULT_EXCEPTION, new ResultException(Action.ERROR, e.getLocalizedMessage()));
            }
        }

        ActionContext previous = ActionContext.getContext();
        ActionContext.setContext(new ActionContext());
        try {
            ServletActionContext.setContext(actionRequest, response, getServletContext(), alias);
            Object action = container.create(actionClass);
            container.autowire(action);
            setParameters(action, actionRequest);
            if (command != null && action instanceof ActionSupport) {
                ((ActionSupport) action).setCommand(command);
            }
            String result = ((Action) action).execute();
            answer(response, result, action);
        } catch (Exception | LinkageError thrown) {
            Throwable cause = unwrap(thrown);
            LOG.error("Could not execute action " + alias, cause);
            String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
            if (!response.isCommitted()) {
                response.reset();
                answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
            }
        } finally {
            ActionContext.setContext(previous);
            request.removeAttribute(RESULT_EXCEPTION);
            if (uploadDir != null) {
                delete(uploadDir);
            }
        }
    }

    /** Answers the action's result: success and other results 200, input and error 400, with its messages. */
    private static void answer(HttpServletResponse response, String result, Object action) throws IOException {
        StringBuilder body = new StringBuilder(String.valueOf(result));
        if (action instanceof ActionSupport) {
            ActionSupport support = (ActionSupport) action;
            Collection<?> messages = support.getErrorMessages();
            if (messages != null) {
                for (Object message : messages) {
                    body.append('\n').append(message);
                }
            }
            Map<?, ?> errors = support.getErrors();
            if (errors != null) {
                for (Map.Entry<?, ?> error : errors.entrySet()) {
                    body.append('\n').append(error.getKey()).append(": ").append(error.getValue());
                }
            }
        }
        int status = Action.INPUT.equals(result) || Action.ERROR.equals(result)
                ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK;
        answer(response, status, body.toString());
    }

    private static void answer(HttpServletResponse response, int status, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    /** Hands each request parameter {@code x} to the action's public {@code setX(String)} (or String[]). */
    private static void setParameters(Object action, HttpServletRequest request) throws Exception {
        for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
                continue;
            }
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            String[] values = request.getParameterValues(name);
            Method setter = setter(action.getClass(), setterName, String.class);
            if (setter != null) {
                setter.invoke(action, values == null || values.length == 0 ? null : values[0]);
                continue;
            }
            setter = setter(action.getClass(), setterName, String[].class);
            if (setter != null) {
                setter.invoke(action, (Object) values);
            }
        }
    }

    /** A public setter of the action's own classes; webwork's and Jira's base classes' setters aren't parameters. */
    private static Method setter(Class<?> actionClass, String name, Class<?> parameterType) {
        try {
            Method method = actionClass.getMethod(name, parameterType);
            Class<?> declaring = method.getDeclaringClass();
            if (Modifier.isStatic(method.getModifiers()) || declaring == Object.class
                    || declaring.getName().startsWith("webwork.")
                    || declaring.getName().equals("com.atlassian.jira.web.action.JiraWebActionSupport")) {
                return null;
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** A fresh directory for this request's uploaded files, under webwork.multipart.saveDir or the temp dir. */
    private File createUploadDir() throws IOException {
        File base;
        if (saveDir != null) {
            base = new File(saveDir);
        } else {
            Object contextTemp = getServletContext().getAttribute("javax.servlet.context.tempdir");
            base = contextTemp instanceof File ? (File) contextTemp
                    : contextTemp != null ? new File(contextTemp.toString())
                    : new File(System.getProperty("java.io.tmpdir"));
        }
        base.mkdirs();
        return Files.createTempDirectory(base.toPath(), "webwork-upload-").toFile();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete() && file.exists()) {
            LOG.warn("Could not delete " + file);
        }
    }

    /** The exception behind reflection and container wrappers, and behind wrappers that only repeat their cause. */
    private static Throwable unwrap(Throwable thrown) {
        Throwable current = thrown;
        while (current.getCause() != null && current.getCause() != current) {
            Throwable cause = current.getCause();
            boolean wrapper = current instanceof InvocationTargetException
                    || current instanceof UndeclaredThrowableException
                    || current instanceof ServletException
                    || current.getMessage() == null
                    || current.getMessage().equals(cause.toString())
                    || (current instanceof IllegalStateException && current.getMessage().startsWith("cannot "));
            if (!wrapper) {
                break;
            }
            current = cause;
        }
        return current;
    }

    private static String setting(String key) {
        try {
            Object value = Configuration.get(key);
            return value == null ? null : value.toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
