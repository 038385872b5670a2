/*
 * WebWork action that imports a theme through the injected ThemeManager, mapping a non-null
 * imported theme to success and null to error; exceptions from importTheme propagate.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.soy.renderer.SoyException;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeManager;

import java.io.IOException;

public class UploadThemeAction extends JiraWebActionSupport {
    ThemeManager themeManager;

    public String doDefault() {
        return "success";
    }

    protected String doExecute() throws IllegalArgumentException, IOException, SoyException {
        Theme theme = this.themeManager.importTheme();

        if (theme != null) {
            return "success";
        }
        return "error";
    }

    /**
     * Setter through which the ThemeManager is injected; it must be set before doExecute runs.
     */
    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }
}
