// Stand-in for Jira's API (com.atlassian.jira.web.action.JiraWebActionSupport): only the members the plug-in calls.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import webwork.action.ActionSupport;

/**
 * Base of the plug-in's webwork actions; everything else comes from webwork 1's {@link ActionSupport}.
 */
public class JiraWebActionSupport extends ActionSupport {
    private static final long serialVersionUID = 1L;

    /**
     * The user of the current request, or null if anonymous.
     */
    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
}
