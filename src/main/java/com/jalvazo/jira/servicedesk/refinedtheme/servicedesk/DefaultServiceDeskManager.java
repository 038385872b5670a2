/*
 * Lists the places where a theme is applied, and resolves service desk ids to Jira projects.
 * populateActiveThemeData gathers the theme's portals, sites and categories from the plugin's own
 * services. It turns each into a display name plus a relative servlet URL and sets the resulting
 * list on the theme. Portal names and desk lookups go through ServiceDeskCompatibilityHelper as
 * the user of the current request.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.CategoryService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PortalService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.SiteService;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ActiveThemeData;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import java.util.ArrayList;
import java.util.List;

public class DefaultServiceDeskManager implements ServiceDeskManager
{
    private SiteService siteService;
    private PortalService portalService;
    private CategoryService categoryService;
    private ProjectManager projectManager;
    private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;

    public DefaultServiceDeskManager(PortalService portalService, SiteService siteService, CategoryService
            categoryService, ProjectManager projectManager, ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper)
    {
        this.siteService = siteService;
        this.portalService = portalService;
        this.categoryService = categoryService;
        this.projectManager = projectManager;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
    }

    /**
     * Read from the authentication context on each call, so every helper lookup is made as the
     * user of the current request.
     */
    private ApplicationUser getLoggedInUser()
    {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
    
    @Override
    public void populateActiveThemeData(Theme theme)
    {
        // A null theme is left as is and nothing is set.
        if (theme == null)
        {
            return;
        }
        List<ActiveThemeData> activeThemeDataList = new ArrayList<ActiveThemeData>();
        // Portals
        List<Portal> portals = portalService.getPortalsForTheme(theme.getId());
        for (Portal portal : portals)
        {
            com.atlassian.servicedesk.api.portal.Portal atlassianPortal = serviceDeskCompatibilityHelper.getPortalForId(getLoggedInUser(), portal.getPortalId());
            // Portals that the helper cannot resolve for this user come back null and are left
            // out, so the list can be shorter than the theme's stored portals.
            if (atlassianPortal  != null)
            {
                String name = atlassianPortal.getName();
                // For example, portal 12 gets the URL plugins/servlet/desk/portal/12.
                String url = "plugins/servlet/desk/portal/" + portal.getPortalId();
                activeThemeDataList.add(new ActiveThemeData(name, url));
            }
        }
        // Sites
        List<Site> sites = siteService.getSitesForTheme(theme.getId());
        for (Site site : sites)
        {
            // The default site maps to the desk root. Every other site uses site/ followed by its
            // key, e.g. key hr gives plugins/servlet/desk/site/hr.
            if (site.getDefaultSite())
            {
                activeThemeDataList.add(new ActiveThemeData(site.getName(), "plugins/servlet/desk/"));
            }
            else
            {
                activeThemeDataList.add(new ActiveThemeData(site.getName(), "plugins/servlet/desk/site/" + site.getKey
                        ()));
            }
        }
        // Categories
        List<Category> categories = categoryService.getCategoriesForTheme(theme.getId());
        for (Category category : categories)
        {
            // Each category links to category/ followed by its key under the desk servlet.
            activeThemeDataList.add(new ActiveThemeData(category.getName(), "plugins/servlet/desk/category/" +
                    category.getKey()));
        }

        // Sets the built list on the theme in the order portals, sites, then categories. When
        // nothing uses the theme, the list set is empty.
        theme.setActive(activeThemeDataList);
    }

    @Override
    public Project getProjectForServiceDesk(int serviceDeskId)
    {
        // The desk is looked up as the current user; if it is not found, null is returned.
        ServiceDesk serviceDesk = serviceDeskCompatibilityHelper.getServiceDeskById(getLoggedInUser(), serviceDeskId);
        if (serviceDesk != null)
        {
            // The desk's project id is resolved to a Jira project through ProjectManager.
            return projectManager.getProjectObj(serviceDesk.getProjectId());
        }
        return null;
    }

}
