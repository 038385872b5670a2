/*
 * Contract for the theme's view-permission checks on sites, categories and portals, plus creating
 * and saving permission records. Each isUserAllowed method answers for one item and one user. In
 * the shown implementation a null user is treated as an anonymous visitor.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.permissions;

import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;

import java.util.List;

public interface RefinedPermissionManager {
    RefinedPermission createPermission(String permissionType, String groups);

    RefinedPermissionEntity savePermission(RefinedPermission permission);

    List<Site> getSitesForUser(ApplicationUser user);

    List<Category> getCategoriesForUser(ApplicationUser user);

    /**
     * groupNames is the stored group value of a permission, matched against the user's group list.
     */
    boolean isUserInGroup(List<String> userGroups, String groupNames);

    boolean isUserAllowedToViewSiteAnonymously(Site site);

    boolean isUserAllowedToViewSite(Site site, ApplicationUser user);

    boolean isUserAllowedToViewCategoryAnonymously(Category category);

    boolean isUserAllowedToViewCategory(Category category, ApplicationUser user);

    boolean isUserAllowedToViewPortal(Portal portal, ApplicationUser user);
}
