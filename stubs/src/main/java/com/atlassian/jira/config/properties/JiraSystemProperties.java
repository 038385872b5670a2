// Stand-in for Jira's API (com.atlassian.jira.config.properties.JiraSystemProperties): only the members the plug-in calls.
package com.atlassian.jira.config.properties;

public final class JiraSystemProperties {
    private static final JiraSystemProperties INSTANCE = new JiraSystemProperties();

    private JiraSystemProperties() {
    }

    public static JiraSystemProperties getInstance() {
        return INSTANCE;
    }

    /**
     * Always false: the plug-in skips its licence check in dev mode, so no property may switch it on.
     */
    public boolean isDevMode() {
        return false;
    }
}
