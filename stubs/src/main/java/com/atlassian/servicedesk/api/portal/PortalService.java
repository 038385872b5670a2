// Stand-in for the Jira Service Desk API (com.atlassian.servicedesk.api.portal.PortalService): only the members the plug-in calls.
package com.atlassian.servicedesk.api.portal;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;

/**
 * The customer portals the user can see. Each method returns the portal on the right, or the error on the left.
 * <p>
 * The plug-in calls both methods only by reflection, found by name among the getDeclaredMethods() of the
 * implementation's class: that class must be public, declare the methods itself (not inherit them) and have
 * no other method of those names.
 */
public interface PortalService {

    /**
     * The portal with that id (the plug-in passes portal ids under the name serviceDeskId).
     */
    Either<AnError, Portal> getPortalForId(ApplicationUser user, int portalId);

    Either<AnError, Portal> getPortalForProject(ApplicationUser user, Project project);
}
