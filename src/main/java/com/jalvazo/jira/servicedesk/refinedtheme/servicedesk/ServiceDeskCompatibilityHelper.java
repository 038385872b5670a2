/*
 * Lookups of service desks and portals made on behalf of a given user; the implementation shown
 * returns plain objects instead of the API's Either results.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.servicedesk;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.portal.Portal;

import java.util.List;

public interface ServiceDeskCompatibilityHelper
{

    public ServiceDesk getServiceDeskById(final ApplicationUser user, int serviceDeskId);

    /**
     * The implementation pages through all desks, returning every desk the service yields for the
     * user rather than one page.
     */
    public List<ServiceDesk> getServiceDesks(final ApplicationUser user);
    ServiceDesk getServiceDeskForProject(final ApplicationUser user, Project project);

    public Portal getPortalForId(final ApplicationUser user, int portalId);
    public Portal getPortalForProject(final ApplicationUser user, Project project);

}
