// Stand-in for Jira's API (com.atlassian.jira.util.BuildUtilsInfo): only the members the plug-in calls.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
    /**
     * The Jira version, e.g. "7.13.0".
     */
    String getVersion();
}
