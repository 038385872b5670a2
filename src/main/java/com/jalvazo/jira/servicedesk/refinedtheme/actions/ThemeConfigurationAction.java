/*
 * Jira web action that only adds an empty no-argument constructor.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;

public class ThemeConfigurationAction extends JiraWebActionSupport{
	public ThemeConfigurationAction(){}
}
