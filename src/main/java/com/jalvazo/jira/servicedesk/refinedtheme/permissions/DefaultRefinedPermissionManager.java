/*
 * Decides which sites, categories and portals of the theme a user may see, based on stored view
 * permissions typed anonymous, logged-in-users, group or inherit. Sites are judged only on their
 * own permission. Categories and portals also walk their parent structures from the structure
 * service, and every parent must allow the user. The user's groups are fetched once per check and
 * passed down, so one lookup serves the item and all its parents.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.permissions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.CategoryService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.SiteService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.StructureService;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultRefinedPermissionManager implements RefinedPermissionManager {
    private PermissionService permissionService;
    private SiteService siteService;
    private CategoryService categoryService;
    private StructureService structureService;
    private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;
    /**
     * Permission type strings compared against the stored type; any other value, including inherit
     * at site level, never grants site access.
     */
    private final static String ANONYMOUS_TYPE = "anonymous";
    private final static String LOGGED_IN_TYPE = "logged-in-users";
    private final static String GROUP_TYPE = "group";
    private final static String INHERIT_TYPE = "inherit";

    public DefaultRefinedPermissionManager(
            PermissionService permissionService,
            SiteService siteService,
            CategoryService categoryService,
            StructureService structureService,
            ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper
    ) {
        this.permissionService = permissionService;
        this.siteService = siteService;
        this.categoryService = categoryService;
        this.structureService = structureService;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
    }

    @Override
    public RefinedPermission createPermission(String permissionType, String groups) {
        // Builds an unsaved permission object; nothing is persisted until it is passed to
        // savePermission.
        RefinedPermission refinedPermission = new RefinedPermission();
        refinedPermission.setType(permissionType);
        refinedPermission.setGroups(groups);
        return refinedPermission;
    }

    @Override
    public RefinedPermissionEntity savePermission(RefinedPermission permission) {
        return permissionService.savePermission(permission);
    }

    @Override
    public List<Site> getSitesForUser(ApplicationUser user) {
        // Sites come back in the order of the structure list, not the service's order. Each
        // structure is matched to the site with the same id, that site takes the structure's
        // position, and sites with no structure are dropped. If two structures carry the same data
        // id, the same Site object is added twice with the later position.
        List<Site> sortedSites = new ArrayList<>();
        List<Site> sites = siteService.getSitesForUser(user);
        List<Structure> structuresForSites = this.structureService.getStructuresForSites();
        for (Structure structure : structuresForSites) {
            Site siteForStructure = sites.stream().filter(
                    x -> x.getId() == structure.getDataId()
            ).findFirst().orElse(null);
            if (siteForStructure != null) {
                siteForStructure.setPosition(structure.getPosition());
                sortedSites.add(siteForStructure);
            }
        }
        return sortedSites;
    }

    @Override
    public List<Category> getCategoriesForUser(ApplicationUser user) {
        List<Category> userCategories = new ArrayList<>();
        // Each category goes through isUserAllowedToViewCategory, which costs one group lookup and
        // one structure walk per category.
        List<Category> allCategories = categoryService.getCategories();
        for (Category category : allCategories) {
            if (isUserAllowedToViewCategory(category, user)) {
                userCategories.add(category);
            }
        }
        return userCategories;
    }

    @Override
    public boolean isUserInGroup(List<String> userGroups, String groupNames) {
        return permissionService.isUserInGroup(
                userGroups,
                groupNames
        );
    }

    @Override
    public boolean isUserAllowedToViewSiteAnonymously(Site site) {
        if (site.getViewPermission() != null) {
            return site.getViewPermission().getType().equals(ANONYMOUS_TYPE);
        }
        return false;
    }

    @Override
    public boolean isUserAllowedToViewSite(Site site, ApplicationUser user) {
        // A null view permission denies everyone. logged-in-users needs only a non-null user, and
        // group checks the user's groups against the stored group names.
        if (site.getViewPermission() != null) {
            if (site.getViewPermission().getType().equals(ANONYMOUS_TYPE) ||
                    (site.getViewPermission().getType().equals(LOGGED_IN_TYPE) && user != null)
            ) {
                return true;
            } else if (site.getViewPermission().getType().equals(GROUP_TYPE)) {
                List<String> userGroups = permissionService.getUserGroupsInList(user);
                if (isUserInGroup(
                        userGroups,
                        site.getViewPermission().getGroups()
                )) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isUserAllowedToViewCategoryAnonymously(Category category) {
        // Passes only when the category is anonymous or inherit and so is each parent structure. A
        // category with no parents passes on its own type, because allMatch on an empty stream is
        // true. For example, anonymous under parents [inherit, anonymous] gives true, while a
        // single logged-in-users parent gives false.
        if (category.getViewPermission() != null) {
            Structure structure = this.structureService.getStructureForDataId(
                    category.getId(), "SECTION"
            );
            List<Structure> structures = this.structureService.getParentStructure(
                    structure.getParentId(), false
            );
            return (category.getViewPermission().getType().equals(ANONYMOUS_TYPE) ||
                    category.getViewPermission().getType().equals(INHERIT_TYPE)) &&
                    structures.stream().allMatch(
                            s -> s.getViewPermission().getType().equals(ANONYMOUS_TYPE) ||
                                    s.getViewPermission().getType().equals(INHERIT_TYPE)
                    );
        }
        return false;
    }

    @Override
    public boolean isUserAllowedToViewCategory(Category category, ApplicationUser user) {
        if (category.getViewPermission() != null) {
            // Groups are fetched before the type is known so that the same list can be reused for
            // the parent walk.
            List<String> userGroups = permissionService.getUserGroupsInList(user);
            if (category.getViewPermission().getType().equals(LOGGED_IN_TYPE) && user == null) {
                return false;
            }
            if (category.getViewPermission().getType().equals(GROUP_TYPE) &&
                    !isUserInGroup(userGroups, category.getViewPermission().getGroups())) {
                return false;
            }
            // anonymous and inherit reach this point unchanged. The category's own type can only
            // deny, and the final answer comes from its parent structures.
            Structure structure = this.structureService.getStructureForDataId(
                    category.getId(), "SECTION"
            );
            return isParentStructureAllowedForUser(
                    user, userGroups, structure
            );
        }
        return false;
    }

    private boolean isParentStructureAllowedForUser(
            ApplicationUser user, List<String> userGroups, Structure structure
    ) {
        // Only two cases deny: logged-in-users with no user, and group without membership. Any
        // other type lets the walk continue, and an empty parent list allows access.
        List<Structure> structures = this.structureService.getParentStructure(
                structure.getParentId(), false
        );
        // Every parent structure has to allow the user; the first one that denies access decides.
        Collections.reverse(structures);
        for (Structure parentStructure : structures) {
            if ((parentStructure.getViewPermission().getType().equals(LOGGED_IN_TYPE) && user == null) ||
                    (parentStructure.getViewPermission().getType().equals(GROUP_TYPE) &&
                            !isUserInGroup(userGroups, parentStructure.getViewPermission().getGroups()))
            ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isUserAllowedToViewPortal(Portal portal, ApplicationUser user) {
        // The Service Desk check comes first: if this user cannot see the portal there, the
        // theme's structure permissions are never consulted.
        com.atlassian.servicedesk.api.portal.Portal atlassianPortal = serviceDeskCompatibilityHelper.getPortalForId(
                user, portal.getPortalId()
        );
        if (atlassianPortal == null) {
            return false;
        }
        // The ITEM structure is keyed by the service desk id, not by the portal id.
        Structure structure = this.structureService.getStructureForDataId(
                portal.getServiceDeskId(), "ITEM"
        );
        List<String> userGroups = permissionService.getUserGroupsInList(user);
        return isParentStructureAllowedForUser(user, userGroups, structure);
    }

    /**
     * Reads the current user from Jira's authentication context.
     */
    protected ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
}
