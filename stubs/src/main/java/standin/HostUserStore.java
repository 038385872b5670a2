// Stand-in host (not Atlassian code): Jira's user store, read from the host's data file.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;

public class HostUserStore implements UserUtil, GroupManager {
    private final HostData data;

    public HostUserStore(HostData data) {
        this.data = data;
    }

    @Override
    public SortedSet<String> getGroupNamesForUser(String userName) {
        SortedSet<String> groups = new TreeSet<>();
        HostData.UserEntry user = userName == null ? null : data.user(userName);
        if (user != null) {
            for (String group : user.groups) {
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return getGroupNamesForUser(user == null ? null : user.getUsername());
    }

    /**
     * The user with this name and password, or null if there is none (or either is null).
     */
    public ApplicationUser authenticate(String name, String password) {
        HostData.UserEntry user = name == null || password == null ? null : data.user(name);
        if (user == null || user.password == null) {
            return null;
        }
        boolean matches = MessageDigest.isEqual(user.password.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        return matches ? new HostUser(user.name) : null;
    }
}
