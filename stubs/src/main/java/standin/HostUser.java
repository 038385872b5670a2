// Stand-in host (not Atlassian code): a Jira user of the host's data file, known by name.
package standin;

import com.atlassian.jira.user.ApplicationUser;

public class HostUser implements ApplicationUser {
    private final String name;

    public HostUser(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
    }

    @Override
    public String getUsername() {
        return name;
    }
}
