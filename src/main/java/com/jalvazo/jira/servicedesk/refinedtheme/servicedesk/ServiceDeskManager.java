package com.jalvazo.jira.servicedesk.refinedtheme.servicedesk;

import com.atlassian.jira.project.Project;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

public interface ServiceDeskManager
{
    /**
     * Populate the {@link com.jalvazo.jira.servicedesk.refinedtheme.themes.ActiveThemeData} for the given {@link Theme}
     * @param theme Theme
     */
    public void populateActiveThemeData(Theme theme);

    /**
     * Returns the Jira project behind a service desk id, or null when it cannot be resolved.
     */
    Project getProjectForServiceDesk(int serviceDeskId);
}
