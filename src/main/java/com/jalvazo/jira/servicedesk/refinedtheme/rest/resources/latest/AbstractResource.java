/*
 * Base for the plugin's REST resources, giving subclasses the logged-in user, license checks
 * through the plugin license manager, and a project-administration test for a service desk. The
 * two constructors differ in what they wire: only the three-argument one supplies the managers
 * that canEditPortal uses.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.JiraSystemProperties;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;

import javax.ws.rs.core.Context;

public abstract class AbstractResource {
    @Context
    protected AuthenticationContext authContext;

    public static final int STATUS_NO_LICENSE = 395;

    private PluginLicenseManager pluginLicenseManager;
    private PermissionManager permissionManager;
    private ServiceDeskManager serviceDeskManager;

    public AbstractResource(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public AbstractResource(PluginLicenseManager pluginLicenseManager, ServiceDeskManager serviceDeskManager,
            PermissionManager permissionManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.serviceDeskManager = serviceDeskManager;
        this.permissionManager = permissionManager;
    }

    protected ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    /**
     * In Jira dev mode the license is not checked at all. Otherwise the result is true only when
     * the license Option is present and defined and the license inside carries no error.
     */
    protected boolean isValidLicense() {
        if(JiraSystemProperties.getInstance().isDevMode()) {
            return true;
        }
        if(pluginLicenseManager.getLicense() == null || !pluginLicenseManager.getLicense().isDefined()) {
            return false;
        } else {
            PluginLicense license = pluginLicenseManager.getLicense().get();
            if ( license.getError().isDefined() ) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Reads the license Option three times and is true only when it is defined, holds a non-null
     * license, and that license is an evaluation one.
     */
    protected boolean isEvaluationLicense() {
        return  pluginLicenseManager.getLicense().isDefined() && pluginLicenseManager.getLicense().get() != null &&
                pluginLicenseManager.getLicense().get().isEvaluation();
    }

    /**
     * False when the service desk has no project; otherwise true only if the logged-in user has
     * ADMINISTER_PROJECTS on that project.
     */
    protected boolean canEditPortal(int serviceDeskId) {
        boolean canEdit = false;
        Project project = serviceDeskManager.getProjectForServiceDesk(serviceDeskId);
        if (project != null) {
            canEdit = permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, getLoggedInUser());
        }
        return  canEdit;
    }
}
