// Stand-in for Jira's API (com.atlassian.jira.security.PermissionManager): only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    /**
     * Whether the user (null for anonymous) holds the project permission in the project.
     */
    boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);
}
