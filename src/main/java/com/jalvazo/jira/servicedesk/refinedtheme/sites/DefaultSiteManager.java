/*
 * Manages sites through SiteService and, when a site is deleted, also removes the layouts and view
 * permission it points to. Reads and saves pass straight through to SiteService.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.sites;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.LayoutService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.SiteService;

import java.util.List;

public class DefaultSiteManager implements SiteManager {
    
    private SiteService siteService;
    private LayoutService layoutService;
    private PermissionService permissionService;

    public DefaultSiteManager(SiteService siteService, LayoutService layoutService, PermissionService permissionService) {
        this.siteService = siteService;
        this.layoutService = layoutService;
        this.permissionService = permissionService;
    }

    @Override
    public List<Site> getSites() {
        return siteService.getSites();
    }

    @Override
    public Site getSite(int id) {
        return siteService.getSite(id);
    }

    @Override
    public Site getSite(String key) {
        return siteService.getSite(key);
    }

    @Override
	public Site getDefaultSite() {
		return siteService.getDefaultSite();
    }
    
    @Override
    public Site saveSite(Site site) {
        return siteService.saveSite(site);
    }

    /**
     * Dependents are cleaned up only after SiteService returns non-null for the deletion, and a
     * null result leaves the layouts and permission untouched.
     */
    @Override
    public void deleteSite(Site site) {
        if (siteService.deleteSite(site) != null) {
			// An id of 0 means no layout, which matches Site's default when its entity has none.
			if (site.getLayoutId() != 0) {
				// Each cleanup step catches and prints its own exception. A failure on the header
				// layout still lets the footer layout and the permission be attempted, and none of
				// these steps throws out of deleteSite.
				try {
					layoutService.deleteLayout(site.getLayoutId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (site.getFooterLayoutId() != 0) {
				try {
					layoutService.deleteLayout(site.getFooterLayoutId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (site.getViewPermission() != null) {
				try {
                    permissionService.deletePermission(site.getViewPermission());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}          
        }
    }
}
