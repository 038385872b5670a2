// Stand-in for Jira's API (com.atlassian.jira.issue.Issue): only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

public interface Issue {
    Project getProjectObject();
}
