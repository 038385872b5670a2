/*
 * Handles an image upload for a portal layout and decides who may perform it. The request's layout
 * id reaches setLayoutId, and on submit doExecute checks edit rights through canEditLayout before
 * handing storage to the upload manager under the layout folder. A layout tied to a portal needs
 * project-administer permission on that portal's service desk project. A layout with no portal
 * needs global Jira administration.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts.actions;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.soy.renderer.SoyException;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.DefaultFileUploadManager;

import java.io.File;
import java.io.IOException;

public class UploadLayoutImageAction extends JiraWebActionSupport {
    /**
     * These collaborators are filled through the setters further down, and doExecute and
     * canEditLayout use them without null checks.
     */
    DefaultFileUploadManager fileUploadManager;
    PortalManager portalManager;
    PermissionManager permissionManager;
    GlobalPermissionManager globalPermissionManager;
    ServiceDeskManager serviceDeskManager;
    private String layoutId;

    /**
     * Shows the upload form without any checks; permission is enforced only in doExecute.
     */
    public String doDefault() {
        return SUCCESS;
    }

    private boolean canEditLayout() {
        boolean canEdit = false;
        // layoutId must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise. A portal whose service desk has no project leaves
        // canEdit false.
        Portal portal = portalManager.getPortalWithPortalLayoutId(Integer.parseInt(getLayoutId()));
        if (portal != null) {
            Project project = serviceDeskManager.getProjectForServiceDesk(portal.getServiceDeskId());
            if (project != null) {
                canEdit = permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, getLoggedInUser());
            }
        } else {
            canEdit = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser());
        }
        return canEdit;
    }

    @Override
    protected String doExecute() throws IOException, SoyException {
        // A missing layoutId and a denied permission both end in INPUT, not ERROR; ERROR means
        // only that the upload manager returned no file.
        if (layoutId != null) {
            if (canEditLayout()) {
                File image = fileUploadManager.createUploadedFile(
                        layoutId,
                        true,
                        DefaultFileUploadManager.LAYOUT_FOLDER
                );
                if (image != null) {
                    return SUCCESS;
                } else {
                    return ERROR;
                }
            }
        }
        return INPUT;
    }

    public void setDefaultFileUploadManager(DefaultFileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setGlobalPermissionManager(GlobalPermissionManager globalPermissionManager) {
        this.globalPermissionManager = globalPermissionManager;
    }

    public void setPortalManager(PortalManager portalManager) {
        this.portalManager = portalManager;
    }

    public void setServiceDeskManager(ServiceDeskManager serviceDeskManager) {
        this.serviceDeskManager = serviceDeskManager;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }
}
