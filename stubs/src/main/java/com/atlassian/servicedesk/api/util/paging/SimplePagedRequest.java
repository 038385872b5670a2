// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.util.paging.SimplePagedRequest): a request for one page of results.
package com.atlassian.servicedesk.api.util.paging;

public class SimplePagedRequest {
    private final int start;
    private final int limit;

    /**
     * @param start index of the first result, from 0
     * @param limit most results in the page
     */
    public SimplePagedRequest(int start, int limit) {
        if (start < 0 || limit < 0) {
            throw new IllegalArgumentException("start and limit must not be negative");
        }
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
