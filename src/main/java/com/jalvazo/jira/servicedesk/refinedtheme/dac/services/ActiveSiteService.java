/*
 * Stores help-center sites through Active Objects and decides which of them a user may see. Reads
 * build a Site model from each entity, found by ID, key, default flag, theme or no filter.
 * saveSite creates or updates a row in three steps: it resolves the theme, layout and footer
 * layout references, saves the view permission through PermissionService, then writes the plain
 * fields. getSitesForUser filters every site by its view permission and the user's groups.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SiteEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class ActiveSiteService extends AbstractService implements SiteService {
    /**
     * Saves view permissions for saveSite and resolves user groups and membership for
     * getSitesForUser.
     */
    private PermissionService permissionService;


    /**
     * The three permission type strings that getSitesForUser compares with each site's view
     * permission type.
     */
    String ANONYMOUS_TYPE = "anonymous";
    String LOGGED_IN_TYPE = "logged-in-users";
    String GROUP_TYPE = "group";

    public ActiveSiteService(ActiveObjects ao, ApplicationProperties applicationProperties, PermissionService permissionService) {
        super(ao, applicationProperties);
        this.permissionService = permissionService;
    }

    /**
     * A theme ID of 0 clears the site's theme. Any other ID must resolve to a theme, or null is
     * returned so saveSite aborts. setLayout and setFooterLayout follow the same rule for their
     * layouts.
     */
    private SiteEntity setTheme(SiteEntity siteEntity, Site site) {
        if (site.getThemeId() != 0) {
            ThemeEntity themeEntity = getThemeEntity(site.getThemeId());
            if (themeEntity != null) {
                siteEntity.setThemeEntity(themeEntity);
            } else {
                return null;
            }
        } else {
            siteEntity.setThemeEntity(null);
        }
        return siteEntity;
    }

    private SiteEntity setLayout(SiteEntity siteEntity, Site site) {
        if (site.getLayoutId() != 0) {
            LayoutEntity layoutEntity = getLayoutEntity(site.getLayoutId());
            if (layoutEntity != null) {
                siteEntity.setLayoutEntity(layoutEntity);
            } else {
                return null;
            }
        } else {
            siteEntity.setLayoutEntity(null);
        }
        return siteEntity;
    }

    private SiteEntity setFooterLayout(SiteEntity siteEntity, Site site) {
        if (site.getFooterLayoutId() != 0) {
            LayoutEntity footerLayoutEntity = getLayoutEntity(site.getFooterLayoutId());
            if (footerLayoutEntity != null) {
                siteEntity.setFooterLayoutEntity(footerLayoutEntity);
            } else {
                return null;
            }
        } else {
            siteEntity.setFooterLayoutEntity(null);
        }
        return siteEntity;
    }

    /**
     * A site without a view permission is rejected with null. Otherwise the permission is saved
     * first and the returned entity is linked, so the permission is written on every successful
     * site save.
     */
    private SiteEntity setViewPermission(SiteEntity siteEntity, Site site) {
        if (site.getViewPermission() != null) {
            RefinedPermissionEntity permissionEntity = this.permissionService.savePermission(site.getViewPermission());
            siteEntity.setViewPermissionEntity(permissionEntity);
        } else {
            // Sites must have a view permission
            return null;
        }
        return siteEntity;
    }

    /**
     * Returns the first matching row, or null when none matches. The key overload below works the
     * same way on the KEY column.
     */
    private SiteEntity getSiteEntity(int id) {
        SiteEntity[] siteEntities = ao.find(SiteEntity.class, Query.select().where("ID = ?", id));
        if (siteEntities.length > 0) {
            return siteEntities[0];
        }
        return null;
    }

    private SiteEntity getSiteEntity(String key) {
        SiteEntity[] siteEntities = ao.find(SiteEntity.class, Query.select().where("KEY = ?", key));
        if (siteEntities.length > 0) {
            return siteEntities[0];
        }
        return null;
    }

    public List<Site> getSites() {
        List<Site> sites = new ArrayList<>();

        SiteEntity[] siteEntities = ao.find(SiteEntity.class);
        for (SiteEntity siteEntity : siteEntities) {
            Site site = new Site(siteEntity, applicationProperties);
            sites.add(site);
        }

        return sites;
    }

    /**
     * Group memberships are read once for the user and reused for every site. A site is kept when
     * its view permission is anonymous, when it is for logged-in users and a user is given, or
     * when it is a group permission that isUserInGroup accepts. Sites with no permission entity
     * are left out. Example: with a null user, logged-in-user sites are always dropped.
     */
    public List<Site> getSitesForUser(ApplicationUser user) {
        List<Site> sites = new ArrayList<>();

        SiteEntity[] siteEntities = ao.find(SiteEntity.class);
        List<String> userGroups = this.permissionService.getUserGroupsInList(user);

        for (SiteEntity siteEntity : siteEntities) {
            if(siteEntity.getViewPermissionEntity() != null && (siteEntity.getViewPermissionEntity().getPermissionType().equals(ANONYMOUS_TYPE) ||
                    (siteEntity.getViewPermissionEntity().getPermissionType().equals(LOGGED_IN_TYPE) && user != null) ||
                    (siteEntity.getViewPermissionEntity().getPermissionType().equals(GROUP_TYPE) &&
                            permissionService.isUserInGroup(userGroups, siteEntity.getViewPermissionEntity().getGroups())))) {
                Site site = new Site(siteEntity, applicationProperties);
                sites.add(site);
            }
        }

        return sites;
    }

    public Site getSite(int id) {
        SiteEntity siteEntity = getSiteEntity(id);
        if (siteEntity != null) {
            return new Site(siteEntity, applicationProperties);
        }
        return null;
    }

    public Site getSite(String key) {
        SiteEntity siteEntity = getSiteEntity(key);
        if (siteEntity != null) {
            return new Site(siteEntity, applicationProperties);
        }
        return null;
    }

    /**
     * If several rows carry the default flag, the first one the query returns wins; null when none
     * does.
     */
    public Site getDefaultSite() {
        SiteEntity[] siteEntities = ao.find(SiteEntity.class, Query.select().where("DEFAULT_SITE = ?", true));
        if (siteEntities.length > 0) {
            return new Site(siteEntities[0], applicationProperties);
        }
        return null;
    }

    public Site saveSite(Site site) {
        // An ID with no row, such as 0 for a new site, creates a fresh row, and createdSite
        // records this so the row can be removed if validation fails.
        SiteEntity siteEntity = getSiteEntity(site.getId());
        boolean createdSite = siteEntity == null;
        if (siteEntity == null) {
            siteEntity = ao.create(SiteEntity.class);
        }
        // The checks run left to right and stop at the first null, so the view permission is saved
        // only after theme, layout and footer layout all resolve. Example: a footer layout ID with
        // no matching layout skips both the permission save and the field copy.
        if (setTheme(siteEntity, site) != null && setLayout(siteEntity, site) != null && setFooterLayout(siteEntity, site) != null && setViewPermission(siteEntity, site) != null) {
            siteEntity.setKey(site.getKey());
            siteEntity.setName(site.getName());
            siteEntity.setDefaultSite(site.getDefaultSite());
            siteEntity.setSiteSwitcher(site.getSiteSwitcher());
            siteEntity.setLogoName(site.getLogoName());
            siteEntity.save();
            return new Site(siteEntity, applicationProperties);
        }
        // Deleting the newly created row keeps a failed save from leaving an empty site behind,
        // while an existing row is left in place.
        if (createdSite) {
            ao.delete(siteEntity);
        }
        return null;
    }

    /**
     * Deletes by the given site's ID and returns the same object that was passed in, or null when
     * no row matches.
     */
    public Site deleteSite(Site site) {
        SiteEntity siteEntity = getSiteEntity(site.getId());
        if (siteEntity != null) {
            ao.delete(siteEntity);
            return site;
        }
        return null;
    }

    /**
     * Uses the theme's reverse relation to its sites; an unknown theme ID gives an empty list, not
     * null.
     */
    public List<Site> getSitesForTheme(int themeId) {
        List<Site> sites = new ArrayList<>();
        ThemeEntity themeEntity = getThemeEntity(themeId);
        if (themeEntity == null) {
            return sites;
        }
        SiteEntity[] siteEntities = themeEntity.getSiteEntities();
        for (SiteEntity siteEntity : siteEntities) {
            sites.add(new Site(siteEntity, applicationProperties));
        }
        return sites;
    }

}
