// Stand-in host (not Atlassian code): Jira Service Desk's agent permission, from the desks' agents in the host's data file.
package standin;

import com.atlassian.fugue.Either;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;

public class HostServiceDeskPermissionService implements ServiceDeskPermissionService {
    private final HostData data;

    public HostServiceDeskPermissionService(HostData data) {
        this.data = data;
    }

    @Override
    public Either<AnError, Boolean> isAgent(ApplicationUser user, ServiceDesk serviceDesk) {
        HostData.ServiceDeskEntry entry = serviceDesk == null ? null : data.serviceDesk(serviceDesk.getId());
        if (entry == null) {
            return Either.left(new AnError("No service desk " + (serviceDesk == null ? null : serviceDesk.getId()), 404));
        }
        return Either.right(user != null && entry.agents.contains(user.getUsername()));
    }
}
