// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.ServiceDesk): only the members the plug-in calls.
package com.atlassian.servicedesk.api;

public interface ServiceDesk {

    int getId();

    /**
     * The id of the Jira project the service desk belongs to.
     */
    long getProjectId();
}
