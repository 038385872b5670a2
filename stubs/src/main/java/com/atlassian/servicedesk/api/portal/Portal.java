// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.portal.Portal): only the members the plug-in calls.
package com.atlassian.servicedesk.api.portal;

/**
 * The customer portal of a service desk.
 */
public interface Portal {

    int getId();

    String getName();
}
