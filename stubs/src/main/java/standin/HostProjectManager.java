// Stand-in host (not Atlassian code): Jira's project manager, over the projects of the host's data file.
package standin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

public class HostProjectManager implements ProjectManager {
    private final HostData data;

    public HostProjectManager(HostData data) {
        this.data = data;
    }

    @Override
    public Project getProjectObj(Long id) {
        HostData.ProjectEntry entry = id == null ? null : data.project(id);
        return entry == null ? null : toProject(entry);
    }

    @Override
    public Project getProjectByCurrentKey(String projectKey) {
        for (HostData.ProjectEntry entry : data.projects) {
            if (entry.key != null && entry.key.equals(projectKey)) {
                return toProject(entry);
            }
        }
        return null;
    }

    private static HostProject toProject(HostData.ProjectEntry entry) {
        return new HostProject(entry.id, entry.key, entry.name);
    }
}
