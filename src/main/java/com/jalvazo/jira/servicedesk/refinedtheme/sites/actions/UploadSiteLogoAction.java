/*
 * Web action that hands an uploaded site logo to DefaultFileUploadManager, passing the siteId
 * request parameter together with the site folder constant. A request with no siteId, or one that
 * is not a single plain name, returns INPUT before the upload manager is called.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.sites.actions;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.soy.renderer.SoyException;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.DefaultFileUploadManager;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("serial")
public class UploadSiteLogoAction extends JiraWebActionSupport {
    
    DefaultFileUploadManager fileUploadManager;
    
    // Captured request parameters
    private String siteId;

    // Form/view events
    public String doDefault() {
        return "success";
    };

    @Override
    protected String doExecute() throws IOException, SoyException {
        if (siteId == null || !isPlainFileName(siteId)) {
            return INPUT;
        }
        
        // fileUploadManager must be injected through its setter before this runs, and a null
        // result selects the error view.
        File uploadedFile = fileUploadManager.createUploadedFile(siteId, true, DefaultFileUploadManager.SITE_FOLDER);
        
        if (uploadedFile != null){
            return SUCCESS;
        } else {
            return "error";
        }
    }

    /**
     * Accepts only a single name segment with no slash, backslash, NUL, "." or "..". For example
     * "12" passes, while "../12" and "a\b" fail.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty()
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && !name.equals(".")
                && !name.equals("..");
    }

    // Dependency reference setter for injection
    public void setDefaultFileUploadManager(DefaultFileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }

    // Getter/setter methods
    
    public String getSiteId(){
        return siteId;
    }

    public void setSiteId(String siteId){
        this.siteId = siteId;
    }
}
