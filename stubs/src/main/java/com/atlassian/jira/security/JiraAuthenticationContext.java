// Stand-in for Jira's API (com.atlassian.jira.security.JiraAuthenticationContext): only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /**
     * The user of the current request, or null if anonymous.
     */
    ApplicationUser getLoggedInUser();
}
