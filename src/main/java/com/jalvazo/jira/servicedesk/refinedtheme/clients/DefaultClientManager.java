/*
 * Builds the Client and JSDClient objects that tell the front end which theme, layouts, breadcrumb
 * trail and site data apply to a site, portal or category page. Each getClientFor method starts
 * from the global Setting through getClient, then loads the requested entity and derives
 * breadcrumbs from the structure tree. It filters layouts by the logged-in user's groups and picks
 * a theme, falling back to ancestor breadcrumbs or the default site. Layouts and structures
 * fetched from the managers are changed in place before they are attached, so callers receive the
 * same objects with groups removed or themes filled in.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.clients;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.CategoryManager;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutGroup;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutManager;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.SiteManager;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.StructureManager;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DefaultClientManager implements ClientManager {

    private SettingManager settingManager;
    private PermissionManager permissionManager;
    private PortalManager portalManager;
    private CategoryManager categoryManager;
    private ThemeManager themeManager;
    private LayoutManager layoutManager;
    private ServiceDeskManager serviceDeskManager;
    private GroupManager groupManager;
    private SiteManager siteManager;
    private StructureManager structureManager;
    private RefinedPermissionManager refinedPermissionManager;

    /**
     * Prefix that getLogoPath puts before the stored logo name; the result is a path relative to
     * the host, with no host part.
     */
    public static final String LOGO_PATH = "/plugins/servlet/desk/resource/global/logo/images/";

    public DefaultClientManager(SettingManager settingManager,
                                PortalManager portalManager,
                                CategoryManager categoryManager,
                                ThemeManager themeManager,
                                LayoutManager layoutManager,
                                PermissionManager permissionManager,
                                ServiceDeskManager serviceDeskManager,
                                GroupManager groupManager,
                                SiteManager siteManager,
                                StructureManager structureManager,
                                RefinedPermissionManager refinedPermissionManager) {
        this.settingManager = settingManager;
        this.portalManager = portalManager;
        this.categoryManager = categoryManager;
        this.themeManager = themeManager;
        this.layoutManager = layoutManager;
        this.permissionManager = permissionManager;
        this.serviceDeskManager = serviceDeskManager;
        this.groupManager = groupManager;
        this.siteManager = siteManager;
        this.structureManager = structureManager;
        this.refinedPermissionManager = refinedPermissionManager;
    }

    private ApplicationUser getLoggedInUser() {
        JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
        return authContext.getLoggedInUser();
    }

    /**
     * Returns an empty string instead of null when there is no setting or the logo name is blank,
     * so the client always receives a string; otherwise the value is LOGO_PATH followed directly
     * by the logo name.
     */
    private String getLogoPath(Setting setting) {
        if(setting == null || StringUtils.isBlank(setting.getLogoName())) {
            return "";
        }

        return LOGO_PATH + setting.getLogoName();
    }

    /**
     * Base client shared by every getClientFor method; the setting must be non-null here because
     * its theming flag is read directly. The list of themed portals is loaded only when theming is
     * not switched on globally, because in that case each portal decides for itself.
     */
    private Client getClient(Setting setting, boolean isAdmin) {
        Client client = new Client();

        client.setIsAdmin(isAdmin);
        client.setLogo(this.getLogoPath(setting));
        client.setThemingGloballyActivated(setting.getIsThemingGloballyActivated());

        if (!client.isThemingGloballyActivated()) {
            client.setThemedPortals(this.portalManager.getPortalsWithTheming());
        }

        return client;
    }

    /**
     * Removes the layout groups the current user may not see and returns the same layout object
     * with its group list replaced. Groups that do not require authentication are always kept.
     * Anonymous users lose every group that requires authentication. A logged-in user keeps such a
     * group if it names no user groups, or if they share at least one group name with it; for
     * example, allowed {"staff","hr"} and user groups {"hr"} keeps the group.
     */
    private Layout getPermissionCheckedLayout(Layout layout) {
        if (layout == null) {
            return null;
        }

        ApplicationUser user = getLoggedInUser();
        List<LayoutGroup> permittedGroups = new ArrayList<LayoutGroup>();
        for (LayoutGroup group : layout.getGroups()) {
            if (group.getRequireAuth()) {
                if (user != null) {
                    Collection<String> allowedUserGroups = group.getUserGroups();
                    if (allowedUserGroups == null || allowedUserGroups.isEmpty()) {
                        permittedGroups.add(group);
                    } else {
                        // The user's group names are looked up again for every restricted group
                        // rather than once per layout.
                        Collection<String> currentUsersGroups = this.groupManager.getGroupNamesForUser(user);

                        if (!Collections.disjoint(allowedUserGroups, currentUsersGroups)) {
                            permittedGroups.add(group);
                        }
                    }
                }
            } else {
                permittedGroups.add(group);
            }
        }

        layout.setGroups(permittedGroups);
        return layout;
    }

    /**
     * Returns an empty list when no structure exists for the id and type, and a single breadcrumb
     * when the structure has no parent (parentId 0 or less). Otherwise it fetches the ancestor
     * chain and appends the structure itself. Callers treat the first entry as the site and the
     * last as the requested item.
     */
    private List<Breadcrumb> getBreadcrumbs(int dataId, String type) {
        List<Breadcrumb> breadcrumbs = new ArrayList<Breadcrumb>();
        List<Structure> structures = new ArrayList<Structure>();
        Structure structure = structureManager.getStructureForDataId(dataId, type);
        structures.add(structure);

        if (structure != null && structure.getParentId() > 0) {
            structures = structureManager.getParentStructure(structure.getParentId(), true);
            structures.add(structure);
            breadcrumbs = structuresToBreadcrumbs(structures);
        } else if (structure != null) {
            breadcrumbs.add(new Breadcrumb(structure));
        }

        return breadcrumbs;
    }

    /**
     * Each SITE structure without its own theme takes the default site's theme, unless it is the
     * default site itself or the default site has no theme id above zero. The structure is changed
     * before it is wrapped, so the breadcrumb carries the inherited theme.
     */
    private List<Breadcrumb> structuresToBreadcrumbs(List<Structure> structures) {
        List<Breadcrumb> breadcrumbs = new ArrayList<Breadcrumb>();
        for (Structure structure : structures) {
            if (structure.getType().equals(SITE) && structure.getTheme() == null) {
                Site defaultSite = siteManager.getDefaultSite();
                if (defaultSite.getId() != structure.getDataId() && defaultSite.getThemeId() > 0) {
                    structure.setTheme(defaultSite.getTheme());
                }
            }

            breadcrumbs.add(new Breadcrumb(structure));
        }

        return breadcrumbs;
    }

    /**
     * Walks from the last breadcrumb, the requested item, towards the root and loads the theme of
     * the first one with a positive theme id. For example, with theme ids [3, 0, 0] it returns
     * theme 3. It returns null when no breadcrumb has a theme.
     */
    private Theme findThemeFromParent(List<Breadcrumb> structures) {
        for (int i = structures.size() - 1; i >= 0; i--) {
            if (structures.get(i).getThemeId() > 0) {
                return this.themeManager.getTheme(structures.get(i).getThemeId(), true);
            }
        }

        return null;
    }

    /**
     * A lighter SiteInfo than getClientForSite builds: it sets the identity, switcher flag and
     * footer layout, but not the main layout, canEdit or the service desk and portal ids. An
     * unknown id gives a SiteInfo with every field at its default.
     */
    private SiteInfo getSiteInfo(int siteId) {
        SiteInfo siteInfo = new SiteInfo();

        Site site = siteManager.getSite(siteId);

        if (site != null) {
            siteInfo.setName(site.getName());
            siteInfo.setSiteSwitcher(isSiteSwitcherVisible(site.getSiteSwitcher()));
            siteInfo.setId(site.getId());
            siteInfo.setDefaultSite(site.getDefaultSite());
            siteInfo.setLogoName(site.getLogoName());
            siteInfo.setKey(site.getKey());

            Layout footerLayout = layoutManager.getLayout(site.getFooterLayoutId());
            if (footerLayout != null) {
                siteInfo.setFooterLayout(getPermissionCheckedLayout(footerLayout));
            }
        }

        return siteInfo;
    }

    /**
     * The switcher is shown only when the site enables it and the permission manager returns more
     * than one site for the current user, so a user with access to a single site never sees it.
     */
    private boolean isSiteSwitcherVisible(boolean siteSwitcherOn) {

        if(siteSwitcherOn) {
            return refinedPermissionManager.getSitesForUser(getLoggedInUser()).size() > 1;
        }
        return false;
    }


    @Override
    public Client getClientForSite(String siteKey, boolean isAdmin) {
        Setting setting = this.settingManager.getSetting();
        Site site;

        if (siteKey != null) {
            site = this.siteManager.getSite(siteKey);
        } else {
            site = this.siteManager.getDefaultSite();
        }

        Client client = this.getClient(setting, isAdmin);
        client.setBreadcrumbs(site != null ? this.getBreadcrumbs(site.getId(), SITE) : new ArrayList<Breadcrumb>());

        SiteInfo siteInfo = new SiteInfo();
        siteInfo.setCanEdit(isAdmin);

        client.setSite(siteInfo);

        if (site != null) {
            siteInfo.setDefaultSite(site.getDefaultSite());
            siteInfo.setLogoName(site.getLogoName());
            siteInfo.setName(site.getName());
            siteInfo.setId(site.getId());
            siteInfo.setKey(site.getKey());
            siteInfo.setSiteSwitcher(isSiteSwitcherVisible(site.getSiteSwitcher()));
            Layout siteLayout = layoutManager.getLayout(site.getLayoutId());
            if (siteLayout != null) {
                siteInfo.setLayout(getPermissionCheckedLayout(siteLayout));
            }
            Layout footerLayout = layoutManager.getLayout(site.getFooterLayoutId());
            if (footerLayout != null) {
                siteInfo.setFooterLayout(getPermissionCheckedLayout(footerLayout));
            }

            // The theme id is passed to getTheme even when it may not point to a theme; a null
            // result falls back to the default site's theme.
            Theme siteTheme = themeManager.getTheme(site.getThemeId(), true);
            if (siteTheme != null) {
                client.setTheme(siteTheme);
            } else {
                client.setTheme(siteManager.getDefaultSite().getTheme());
            }

            // Collects the service desks beneath the site at any depth; the portal ids are then
            // derived from those service desk ids, so both lists describe the same set.
            List<Structure> children = structureManager.getChildrenForStructure(site.getId(), SITE, false, null);

            siteInfo.setServiceDeskIds(serviceDeskIdsFromStructures(children));
            siteInfo.setPortalIds(portalManager.getPortalIdsForServiceDeskIds(siteInfo.getServiceDeskIds()));

        } else {
            client.setTheme(siteManager.getDefaultSite().getTheme());
        }

        return client;
    }

    /**
     * Depth-first walk that lists a structure's id before its descendants' ids and only includes
     * ITEM structures; other types are searched but not included. Duplicates are not removed.
     * Every structure must return a non-null children list, because its size is read.
     */
    private List<Integer> serviceDeskIdsFromStructures(List<Structure> structures) {
        List<Integer> serviceDeskIds = new ArrayList<Integer>();

        for (Structure structure : structures) {
            if (structure.getType().equals(ITEM)) {
                serviceDeskIds.add(structure.getDataId());
            }

            if(structure.getChildren().size() > 0) {
                serviceDeskIds.addAll(serviceDeskIdsFromStructures(structure.getChildren()));
            }
        }

        return serviceDeskIds;
    }

    @Override
    public Client getClientForPortal(int portalId, boolean isAdmin) {
        Setting setting = this.settingManager.getSetting();
        Portal portal = this.portalManager.getPortalWithPortalId(portalId);
        ApplicationUser user = this.getLoggedInUser();
        Client client = this.getClient(setting, isAdmin);

        if (portal == null) {
            portal = this.portalManager.createPortalForPortalId(portalId, user);
        }

        client.setBreadcrumbs(this.getBreadcrumbs(portal.getServiceDeskId(), ITEM));

        PortalInfo portalInfo = new PortalInfo();

        // Anonymous users get no portal or request layout and no theme, and active keeps its
        // default of false.
        if (user != null) {
            if (portal != null) {
                if (portal.getPortalLayout() != null) {
                    portalInfo.setPortalLayout(getPermissionCheckedLayout(portal.getPortalLayout()));
                }

                if (portal.getRequestLayout() != null) {
                    // The request layout is passed through as stored, without the group filtering
                    // that is applied to the portal layout.
                    portalInfo.setRequestLayout(portal.getRequestLayout());
                }

                portalInfo.setActive(this.portalManager.isThemingActivated(portal));

                if (portal.getTheme() != null) {
                    client.setTheme(portal.getTheme());
                } else {
                    // With no theme of its own, the portal inherits the nearest themed ancestor
                    // from its breadcrumbs, and the client's theme may end up null.
                    client.setTheme(findThemeFromParent(client.getBreadcrumbs()));
                }
            } else {
                client.setTheme(findThemeFromParent(client.getBreadcrumbs()));
                portalInfo.setActive(this.portalManager.isThemingActivated(portal));
            }
        }

        // Edit rights follow the Jira project of the portal's service desk: the user needs project
        // administration permission there. The isAdmin flag does not affect portal editing.
        Project project = this.serviceDeskManager.getProjectForServiceDesk(portal.getServiceDeskId());

        if (project != null) {
            portalInfo.setCanEdit(this.permissionManager.hasPermission(
                    ProjectPermissions.ADMINISTER_PROJECTS, project, user
            ));
        } else {
            portalInfo.setCanEdit(false);
        }

        client.setPortal(portalInfo);
        // The first breadcrumb is treated as the site at the root of the trail, and only its
        // lighter SiteInfo from getSiteInfo is attached.
        if (!client.getBreadcrumbs().isEmpty() && client.getBreadcrumbs().get(0) != null) {
            client.setSite(this.getSiteInfo(client.getBreadcrumbs().get(0).getDataId()));
        }
        return client;
    }

    @Override
    public Client getClientForCategory(String categoryKey, boolean isAdmin) {
        Setting setting = this.settingManager.getSetting();
        Category category = this.categoryManager.getCategory(categoryKey);
        Client client = this.getClient(setting, isAdmin);
        client.setBreadcrumbs(category != null ? this.getBreadcrumbs(category.getId(), SECTION) : new ArrayList<Breadcrumb>());

        CategoryInfo categoryInfo = new CategoryInfo();
        categoryInfo.setCanEdit(isAdmin);
        client.setCategory(categoryInfo);

        if(category != null) {
            categoryInfo.setName(category.getName());
            categoryInfo.setId(category.getId());
            categoryInfo.setKey(category.getKey());
            Layout categoryLayout = layoutManager.getLayout(category.getLayoutId());
            if (categoryLayout != null) {
                categoryInfo.setLayout(getPermissionCheckedLayout(categoryLayout));
            }

            Theme categoryTheme = themeManager.getTheme(category.getThemeId(), true);
            if (categoryTheme != null) {
                client.setTheme(categoryTheme);
            } else {
                client.setTheme(findThemeFromParent(client.getBreadcrumbs()));
            }

            List<Structure> children = structureManager.getChildrenForStructure(category.getId(), SECTION, false, null);

            categoryInfo.setServiceDeskIds(serviceDeskIdsFromStructures(children));
            categoryInfo.setPortalIds(portalManager.getPortalIdsForServiceDeskIds(categoryInfo.getServiceDeskIds()));
        } else {
            client.setTheme(siteManager.getDefaultSite().getTheme());
        }
        if (!client.getBreadcrumbs().isEmpty() && client.getBreadcrumbs().get(0) != null) {
            client.setSite(getSiteInfo(client.getBreadcrumbs().get(0).getDataId()));
        }
        return client;
    }

    @Override
    public JSDClient getJSDClient(boolean isUserLoggedIn) {
        JSDClient client = new JSDClient();
        Setting setting = this.settingManager.getSetting();

        client.setThemingGloballyActivated(setting.getIsThemingGloballyActivated());

        if (!client.isThemingGloballyActivated() && isUserLoggedIn) {
            client.setPortals(this.portalManager.getPortalsWithTheming());
        }

        return client;
    }

}
