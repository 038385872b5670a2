// Stand-in for Jira's API (com.atlassian.jira.project.ProjectManager): only the members the plug-in calls.
package com.atlassian.jira.project;

public interface ProjectManager {
    /**
     * The project with the given id, or null.
     */
    Project getProjectObj(Long id);

    /**
     * The project whose current key is the given key, or null.
     */
    Project getProjectByCurrentKey(String projectKey);
}
