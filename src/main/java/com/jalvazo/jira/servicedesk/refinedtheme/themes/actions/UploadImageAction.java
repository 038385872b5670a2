/*
 * WebWork action that stores an uploaded image for one theme: doExecute passes themeId to the
 * injected DefaultFileUploadManager, which saves the file_0 upload under that theme's images
 * folder in THEME_FOLDER.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.soy.renderer.SoyException;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.DefaultFileUploadManager;

import java.io.File;
import java.io.IOException;

public class UploadImageAction extends JiraWebActionSupport {
    DefaultFileUploadManager fileUploadManager;

    private String themeId;

    public String doDefault() {
        return "success";
    }

    protected String doExecute() throws IOException, SoyException {
        // Without a themeId the action returns input and writes nothing; invalid uploads surface
        // as exceptions from createUploadedFile rather than as an error result.
        if (themeId == null) {
            return "input";
        }
        File image = this.fileUploadManager.createUploadedFile(this.themeId, true, DefaultFileUploadManager.THEME_FOLDER);
        if (image != null) {
            return "success";
        }
        return "error";
    }

    public void setDefaultFileUploadManager(DefaultFileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }


}
