// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService): only the members the plug-in calls.
package com.atlassian.servicedesk.api.permission;

import com.atlassian.fugue.Either;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;

public interface ServiceDeskPermissionService {

    /**
     * Whether the user is an agent of the service desk, on the right; the error on the left.
     */
    Either<AnError, Boolean> isAgent(ApplicationUser user, ServiceDesk serviceDesk);
}
