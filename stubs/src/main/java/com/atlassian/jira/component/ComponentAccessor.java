// Stand-in for Jira's API (com.atlassian.jira.component.ComponentAccessor): only the members the plug-in calls.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.PluginAccessor;

/**
 * Static access to the host's components. Every lookup goes through the {@link Worker} the host
 * registers with {@link #initialiseWorker(Worker)}.
 */
public final class ComponentAccessor {

    /**
     * Resolves host components by type; supplied by the host.
     */
    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(Worker worker) {
        ComponentAccessor.worker = worker;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        Worker current = worker;
        if (current == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return current.getComponent(componentClass);
    }

    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }
}
