// Stand-in for Jira's API (com.atlassian.jira.permission.GlobalPermissionKey): only the members the plug-in calls.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {
    /** Jira administrators. */
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("admin");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GlobalPermissionKey)) {
            return false;
        }
        return key.equals(((GlobalPermissionKey) o).key);
    }
}
