// Stand-in host (not Atlassian code): Jira Service Desk's customer portals, read from the host's data file.
package standin;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;

/**
 * Every user sees every portal. The plug-in finds both methods by reflection: this class must stay public and
 * declare exactly one method of each name.
 */
public class HostPortalService implements PortalService {
    private final HostData data;

    public HostPortalService(HostData data) {
        this.data = data;
    }

    @Override
    public Either<AnError, Portal> getPortalForId(ApplicationUser user, int portalId) {
        for (HostData.ServiceDeskEntry desk : data.serviceDesks) {
            if (desk.portal != null && desk.portal.id == portalId) {
                return Either.right(toPortal(desk.portal));
            }
        }
        return Either.left(new AnError("No portal with id " + portalId, 404));
    }

    @Override
    public Either<AnError, Portal> getPortalForProject(ApplicationUser user, Project project) {
        HostData.ServiceDeskEntry desk = project instanceof HostProject
                ? data.serviceDeskOfProject(((HostProject) project).getId()) : null;
        if (desk == null || desk.portal == null) {
            return Either.left(new AnError("No portal for project " + project, 404));
        }
        return Either.right(toPortal(desk.portal));
    }

    private static HostPortal toPortal(HostData.PortalEntry entry) {
        return new HostPortal(entry.id, entry.name);
    }
}
