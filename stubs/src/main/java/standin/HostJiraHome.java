// Stand-in host (not Atlassian code): Jira's home directory.
package standin;

import java.io.File;

import com.atlassian.jira.config.util.JiraHome;

public class HostJiraHome implements JiraHome {
    private final File home;

    public HostJiraHome(File home) {
        this.home = home;
    }

    @Override
    public File getHome() {
        return home;
    }
}
