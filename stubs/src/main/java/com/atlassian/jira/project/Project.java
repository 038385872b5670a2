// Stand-in for Jira's API (com.atlassian.jira.project.Project): only the members the plug-in calls.
package com.atlassian.jira.project;

/**
 * A Jira project. The plug-in only passes projects between host services and calls nothing on them.
 */
public interface Project {
}
