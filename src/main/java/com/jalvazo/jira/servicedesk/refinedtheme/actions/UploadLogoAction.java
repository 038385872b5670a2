/*
 * Jira web action that asks an injected upload manager to create a file under the name "logo" in
 * the global folder, and maps the result to the success or error outcome.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.soy.renderer.SoyException;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.DefaultFileUploadManager;

import java.io.File;
import java.io.IOException;

public class UploadLogoAction extends JiraWebActionSupport {
    /**
     * Set only through setDefaultFileUploadManager; doExecute throws a NullPointerException if it
     * was never set.
     */
    DefaultFileUploadManager fileUploadManager;
    public String doDefault(){
        return "success";
    }

    protected String doExecute () throws IOException, SoyException {
        File image = fileUploadManager.createUploadedFile("logo", true, DefaultFileUploadManager.GLOBAL_FOLDER);

        // A null file from the manager becomes the error outcome; any non-null file is success.
        if (image == null){
            return "error";
        }


        return "success";
    }

    public void setDefaultFileUploadManager(DefaultFileUploadManager fileUploadManager){
        this.fileUploadManager = fileUploadManager;
    }
}
