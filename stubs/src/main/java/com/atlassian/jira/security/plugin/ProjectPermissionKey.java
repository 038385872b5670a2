// Stand-in for Jira's API (com.atlassian.jira.security.plugin.ProjectPermissionKey): only the members the plug-in calls.
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
    private final String permissionKey;

    public ProjectPermissionKey(String permissionKey) {
        if (permissionKey == null) {
            throw new IllegalArgumentException("permissionKey must not be null");
        }
        this.permissionKey = permissionKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProjectPermissionKey)) {
            return false;
        }
        return permissionKey.equals(((ProjectPermissionKey) o).permissionKey);
    }
}
