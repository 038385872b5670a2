// Stand-in for Jira's API (com.atlassian.jira.user.util.UserUtil): only the members the plug-in calls.
package com.atlassian.jira.user.util;

import java.util.SortedSet;

public interface UserUtil {
    /**
     * The names of the groups the user with this username belongs to.
     */
    SortedSet<String> getGroupNamesForUser(String userName);
}
