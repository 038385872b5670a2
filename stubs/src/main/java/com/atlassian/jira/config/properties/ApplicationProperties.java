// Stand-in for Jira's API (com.atlassian.jira.config.properties.ApplicationProperties): only the members the plug-in calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    /**
     * The stored value of the property (e.g. "jira.baseurl"), or null.
     */
    String getString(String key);

    /**
     * The stored value of the property, falling back to Jira's default (e.g. "jira.lf.date.dmy").
     */
    String getDefaultBackedString(String key);
}
