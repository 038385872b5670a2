// Stand-in for Jira's API (com.atlassian.jira.user.ApplicationUser): only the members the plug-in calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getUsername();
}
