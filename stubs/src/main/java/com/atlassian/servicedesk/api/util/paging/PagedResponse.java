// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.util.paging.PagedResponse): only the members the plug-in calls.
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;

/**
 * One page of results.
 */
public interface PagedResponse<T> {

    List<T> getResults();
}
