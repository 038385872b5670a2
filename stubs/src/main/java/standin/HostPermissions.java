// Stand-in host (not Atlassian code): Jira's global and project permissions, from the groups and project admins of the host's data file.
package standin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/**
 * ADMINISTER for members of the admin group; ADMINISTER_PROJECTS for a project's admins and members of the
 * admin group. No other permission is granted.
 */
public class HostPermissions implements GlobalPermissionManager, PermissionManager {
    private final HostData data;
    private final HostUserStore userStore;

    public HostPermissions(HostData data) {
        this.data = data;
        this.userStore = new HostUserStore(data);
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey globalPermissionKey, ApplicationUser user) {
        return GlobalPermissionKey.ADMINISTER.equals(globalPermissionKey) && isAdministrator(user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        if (!ProjectPermissions.ADMINISTER_PROJECTS.equals(permissionKey) || user == null || project == null) {
            return false;
        }
        if (isAdministrator(user)) {
            return true;
        }
        HostData.ProjectEntry entry = project instanceof HostProject ? data.project(((HostProject) project).getId()) : null;
        return entry != null && entry.admins.contains(user.getUsername());
    }

    private boolean isAdministrator(ApplicationUser user) {
        return user != null && data.adminGroup != null
                && userStore.getGroupNamesForUser(user).contains(data.adminGroup);
    }
}
