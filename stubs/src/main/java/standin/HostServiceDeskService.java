// Stand-in host (not Atlassian code): Jira Service Desk's service desks, read from the host's data file.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

/**
 * Every user sees every service desk. The plug-in finds getServiceDeskById by reflection: this class must stay
 * public and declare exactly one method of that name.
 */
public class HostServiceDeskService implements ServiceDeskService {
    private final HostData data;

    public HostServiceDeskService(HostData data) {
        this.data = data;
    }

    @Override
    public Either<AnError, ServiceDesk> getServiceDeskById(ApplicationUser user, int serviceDeskId) {
        HostData.ServiceDeskEntry entry = data.serviceDesk(serviceDeskId);
        if (entry == null) {
            return Either.left(new AnError("No service desk with id " + serviceDeskId, 404));
        }
        return Either.right(toServiceDesk(entry));
    }

    @Override
    public Either<AnError, ServiceDesk> getServiceDeskForProject(ApplicationUser user, Project project) {
        // A Project that is not a HostProject gets the 404 error even when a desk has its id,
        // while Jira Service Desk finds the desk from the project's id.
        HostData.ServiceDeskEntry entry = project instanceof HostProject
                ? data.serviceDeskOfProject(((HostProject) project).getId()) : null;
        if (entry == null) {
            return Either.left(new AnError("No service desk for project " + project, 404));
        }
        return Either.right(toServiceDesk(entry));
    }

    @Override
    public Either<AnError, PagedResponse<ServiceDesk>> getServiceDesks(ApplicationUser user, SimplePagedRequest pagedRequest) {
        List<ServiceDesk> page = new ArrayList<>();
        long end = (long) pagedRequest.getStart() + pagedRequest.getLimit();
        for (int i = pagedRequest.getStart(); i < data.serviceDesks.size() && i < end; i++) {
            page.add(toServiceDesk(data.serviceDesks.get(i)));
        }
        return Either.<AnError, PagedResponse<ServiceDesk>>right(new Page<ServiceDesk>(page));
    }

    private static HostServiceDesk toServiceDesk(HostData.ServiceDeskEntry entry) {
        return new HostServiceDesk(entry.id, entry.projectId);
    }

    /** One page of results. */
    static class Page<T> implements PagedResponse<T> {
        private final List<T> results;

        Page(List<T> results) {
            this.results = Collections.unmodifiableList(results);
        }

        @Override
        public List<T> getResults() {
            return results;
        }
    }
}
