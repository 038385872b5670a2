/*
 * Manages the theme's portal records and ties each one to a Jira Service Desk portal. Listing
 * starts from the service desks visible to the current user, passes a project-administer check,
 * and merges each stored portal with the Service Desk portal's id and name. Saving first resolves
 * the Service Desk portal id while it is still zero, then inserts or updates depending on whether
 * the record has an entity id. Theming is on either globally through the settings, or per portal
 * when the portal has a theme or sits under a non-default site.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.portals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PortalService;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.SiteManager;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.StructureManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultPortalManager implements PortalManager {

    private PortalService portalService;
    private ServiceDeskManager serviceDeskManager;
    private PermissionManager permissionManager;
    private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;
    private ProjectManager projectManager;
    private SettingManager settingManager;
    private StructureManager structureManager;
    private SiteManager siteManager;

    public DefaultPortalManager(
            PortalService portalService,
            ServiceDeskManager serviceDeskManager,
            PermissionManager permissionManager,
            ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper,
            ProjectManager projectManager,
            SettingManager settingManager,
            StructureManager structureManager,
            SiteManager siteManager
    ) {
        this.portalService = portalService;
        this.serviceDeskManager = serviceDeskManager;
        this.permissionManager = permissionManager;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
        this.projectManager = projectManager;
        this.settingManager = settingManager;
        this.structureManager = structureManager;
        this.siteManager = siteManager;
    }

    /**
     * Project administrators of the service desk's project may edit; a service desk without a
     * project is never editable.
     */
    private boolean canEditPortal(int serviceDeskId) {
        boolean canEdit = false;
        Project project = serviceDeskManager.getProjectForServiceDesk(serviceDeskId);
        if (project != null) {
            canEdit = permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, getLoggedInUser());
        }
        return canEdit;
    }

    private ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    /**
     * Returns null when the current user cannot see a Service Desk portal for the project.
     * Otherwise it reuses the stored portal or builds a new, unsaved one for the service desk,
     * then overwrites its portal id and name from Service Desk; nothing here is persisted.
     */
    private Portal getPortalMergedWithAtlassianPortal(ServiceDesk serviceDesk) {
        Portal portal = null;
        Project project = projectManager.getProjectObj(serviceDesk.getProjectId());
        com.atlassian.servicedesk.api.portal.Portal atlassianPortal =
                serviceDeskCompatibilityHelper.getPortalForProject(getLoggedInUser(), project);
        if (atlassianPortal != null) {
            portal = portalService.getPortalWithServiceDeskId(serviceDesk.getId());
            if (portal == null) {
                portal = new Portal();
                portal.setServiceDeskId(serviceDesk.getId());
            }
            portal.setPortalId(atlassianPortal.getId());
            portal.setName(atlassianPortal.getName());
        }
        return portal;
    }

    private boolean isThemingActivatedOnPortal(Portal portal) {
        // A theme id above zero decides at once. Otherwise the portal's ITEM structure is looked
        // up by service desk id, along with the site that structure belongs to. For example,
        // themeId 0 under a non-default site still counts as themed, while themeId 0 under the
        // default site does not.
        if (portal.getThemeId() > 0) {
            return true;
        } else {
            Structure structure = structureManager.getStructureForDataId(
                    portal.getServiceDeskId(), "ITEM"
            );
            Site site = siteManager.getSite(structure.getSiteId());
            if (!site.defaultSite) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills in the Service Desk portal id in place and returns the same object. If the service
     * desk, its project or its portal cannot be found for this user, portalId keeps its old value.
     */
    private Portal addAtlassianPortalId(ApplicationUser user, Portal portal) {
        ServiceDesk serviceDesk = serviceDeskCompatibilityHelper.getServiceDeskById(user, portal.getServiceDeskId());
        if (serviceDesk != null) {
            Project project = projectManager.getProjectObj(serviceDesk.getProjectId());
            if (project != null) {
                com.atlassian.servicedesk.api.portal.Portal atlassianPortal =
                        serviceDeskCompatibilityHelper.getPortalForProject(user, project);
                if (atlassianPortal != null) {
                    portal.setPortalId(atlassianPortal.getId());
                }
            }
        }
        return portal;
    }

    @Override
    public List<Portal> getPortals() {
        List<Portal> portalList = new ArrayList<Portal>();
        List<ServiceDesk> serviceDesks = serviceDeskCompatibilityHelper.getServiceDesks(getLoggedInUser());
        if (serviceDesks != null) {
            for (ServiceDesk serviceDesk : serviceDesks) {
                // Service desks the user cannot administer are skipped before any portal lookup.
                // Those without a visible Service Desk portal yield null and are dropped.
                Portal portal = canEditPortal(serviceDesk.getId()) ? getPortalMergedWithAtlassianPortal(serviceDesk) : null;
                if (portal != null) {
                    portalList.add(portal);
                }
            }
        }
        return portalList;
    }

    @Override
    public List<Portal> getPortalsWithoutRelations() {
        return portalService.getPortalsWithoutRelations();
    }

    @Override
    public Portal getPortalWithServiceDeskId(int serviceDeskId) {
        return portalService.getPortalWithServiceDeskId(serviceDeskId);
    }

    @Override
    public Portal getPortalWithPortalId(int portalId) {
        return portalService.getPortalWithPortalId(portalId);
    }

    @Override
    public Portal getPortalWithPortalLayoutId(int portalLayoutId) {
        return portalService.getPortalWithPortalLayoutId(portalLayoutId);
    }

    @Override
    public Portal savePortal(Portal portal, ApplicationUser applicationUser) throws SQLException, UniqueConstraintException {
        // Returns null without saving when the service desk is not visible to the given user.
        ServiceDesk serviceDesk = serviceDeskCompatibilityHelper.getServiceDeskById(
                applicationUser,
                portal.getServiceDeskId()
        );
        if (serviceDesk != null) {
            // Look up the Service Desk portal id when it is not known yet
            if (portal.getPortalId() == 0) {
                // If the lookup fails, the portal is still saved with portal id 0.
                addAtlassianPortalId(applicationUser, portal);
            }
            // An entity id of 0 marks a record that was never stored, so it is inserted; any other
            // id updates the existing row.
            if (portal.getEntityId() == 0) {
                return portalService.addPortal(portal);
            } else {
                return portalService.savePortal(portal);
            }
        }
        return null;
    }

    @Override
    public boolean isThemingActivated(Portal portal) {
        Setting settings = settingManager.getSetting();
        // When the global flag is on, the per-portal check is skipped entirely.
        if (settings.getIsThemingGloballyActivated()) {
            return true;
        } else if (portal == null) {
            // The global flag is already known to be false here, so a null portal always yields
            // false.
            return settings.getIsThemingGloballyActivated();
        } else {
            return isThemingActivatedOnPortal(portal);
        }
    }

    @Override
    public List<Portal> getPortalsWithTheming() {
        List<Portal> returnArray = new ArrayList<>();
        // Ignores the global setting and tests each stored portal on its own, marking the returned
        // ones as themed.
        List<Portal> portals = getPortalsWithoutRelations();
        for (Portal portal : portals) {
            if (isThemingActivatedOnPortal(portal)) {
                portal.setIsThemingActivated(true);
                returnArray.add(portal);
            }
        }
        return returnArray;
    }

    @Override
    public Portal createPortalForPortalId(int portalId, ApplicationUser applicationUser) {
        try {
            // Scans every service desk visible to the user for the one whose Service Desk portal
            // has this id, then creates or updates the stored record through savePortal. Returns
            // null when no service desk matches or when savePortal returns null.
            List<ServiceDesk> serviceDesks = serviceDeskCompatibilityHelper.getServiceDesks(applicationUser);
            for (ServiceDesk serviceDesk : serviceDesks) {
                Project project = projectManager.getProjectObj(serviceDesk.getProjectId());
                if (project != null) {
                    com.atlassian.servicedesk.api.portal.Portal atlassianPortal =
                            serviceDeskCompatibilityHelper.getPortalForProject(applicationUser, project);
                    if (atlassianPortal != null && atlassianPortal.getId() == portalId) {
                        Portal portal = portalService.getPortalWithServiceDeskId(serviceDesk.getId());
                        if (portal == null) {
                            portal = new Portal();
                            portal.setServiceDeskId(serviceDesk.getId());
                        }
                        portal.setPortalId(portalId);
                        return savePortal(portal, applicationUser);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including SQLException or UniqueConstraintException from savePortal, is
            // rethrown unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public List<Integer> getPortalIdsForServiceDeskIds(List<Integer> serviceDeskIds) {
        return portalService.getPortalIdsForServiceDeskIds(serviceDeskIds);
    }
}
