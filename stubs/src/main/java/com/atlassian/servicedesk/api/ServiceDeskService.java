// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.ServiceDeskService): only the members the plug-in calls.
package com.atlassian.servicedesk.api;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

/**
 * The service desks the user can see. Each method returns the result on the right, or the error on the left.
 * <p>
 * The plug-in finds getServiceDeskById by reflection, by name, among the getDeclaredMethods() of the
 * implementation's class: that class must be public, declare the method itself (not inherit it) and have
 * no other method of that name.
 */
public interface ServiceDeskService {

    Either<AnError, ServiceDesk> getServiceDeskById(ApplicationUser user, int serviceDeskId);

    Either<AnError, ServiceDesk> getServiceDeskForProject(ApplicationUser user, Project project);

    /**
     * One page of the service desks, pagedRequest.getLimit() at most from index pagedRequest.getStart().
     */
    Either<AnError, PagedResponse<ServiceDesk>> getServiceDesks(ApplicationUser user, SimplePagedRequest pagedRequest);
}
