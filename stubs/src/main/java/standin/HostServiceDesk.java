// Stand-in host (not Atlassian code): a Jira Service Desk service desk of the host's data file.
package standin;

import com.atlassian.servicedesk.api.ServiceDesk;

public class HostServiceDesk implements ServiceDesk {
    private final int id;
    private final long projectId;

    public HostServiceDesk(int id, long projectId) {
        this.id = id;
        this.projectId = projectId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public long getProjectId() {
        return projectId;
    }
}
