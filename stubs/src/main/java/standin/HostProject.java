// Stand-in host (not Atlassian code): a Jira project of the host's data file.
package standin;

import com.atlassian.jira.project.Project;

public class HostProject implements Project {
    private final long id;
    private final String key;
    private final String name;

    public HostProject(long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return key + " (" + id + ")";
    }
}
