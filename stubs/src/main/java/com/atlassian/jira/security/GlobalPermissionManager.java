// Stand-in for Jira's API (com.atlassian.jira.security.GlobalPermissionManager): only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface GlobalPermissionManager {
    /**
     * Whether the user (null for anonymous) holds the global permission.
     */
    boolean hasPermission(GlobalPermissionKey globalPermissionKey, ApplicationUser user);
}
