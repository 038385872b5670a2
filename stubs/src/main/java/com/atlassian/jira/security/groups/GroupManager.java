// Stand-in for Jira's API (com.atlassian.jira.security.groups.GroupManager): only the members the plug-in calls.
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    /**
     * The names of the groups the user belongs to.
     */
    Collection<String> getGroupNamesForUser(ApplicationUser user);
}
