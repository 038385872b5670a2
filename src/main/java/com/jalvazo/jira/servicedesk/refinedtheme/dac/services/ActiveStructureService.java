/*
 * Stores and reads a tree of portal navigation nodes kept as StructureEntity rows through Active
 * Objects. Each row has a type of SITE, SECTION or ITEM, a data id pointing at a site, category or
 * service desk, a parent row id (0 for top-level sites), a site id and a sibling position. Reads
 * join these rows with sites, categories, portal records and the service desks visible to the
 * logged-in user, fill in names, keys, themes and URLs, and order each node's children by name or
 * by position according to that node's sorting. Categories and service desks without a row are
 * attached to the default site as new rows during reads, so some reads also write. Writes move,
 * re-sort, save and delete rows, shift sibling positions and carry a changed site id down to
 * descendants.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.DataVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.StructureEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * Relies on the ao and applicationProperties fields passed to AbstractService through super; every
 * Structure is built from an entity plus applicationProperties.
 */
public class ActiveStructureService extends AbstractService implements StructureService {
    /**
     * Collaborators set only by the full constructor; they supply sites, categories, portal
     * records, themes, permissions, projects and the stored data version.
     */
    private SiteService siteService;
    private CategoryService categoryService;
    private PortalService portalService;
    private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;
    private ThemeManager themeManager;
    private PermissionManager permissionManager;
    private ServiceDeskManager serviceDeskManager;
    private ProjectManager projectManager;
    private DataVersionService dataVersionService;

    /**
     * Values of the type column: ITEM rows point at a service desk id, SECTION rows at a category
     * id and SITE rows at a site id.
     */
    private static final String ITEM_TYPE = "ITEM";

    private static final String SITE_TYPE = "SITE";

    private static final String SECTION_TYPE = "SECTION";

    /**
     * Sorting value meaning children are ordered by name; any other stored value, such as the
     * MANUAL that getNewSortingType produces, orders them by stored position.
     */
    private static final String DEFAULT_SORTING = "ALPHABETICAL";

    /**
     * Case-insensitive name order that puts null names before all others instead of throwing, used
     * wherever children are sorted by name.
     */
    private static Comparator<String> nullSafeStringComparator = Comparator.nullsFirst(
            (String s1, String s2) -> s1.compareToIgnoreCase(s2));

    /**
     * Base paths for node links: the default site uses GLOBAL_URL, other sites append their key to
     * SITE_URL, sections append their key to SECTION_URL and items append the portal id to
     * ITEM_URL.
     */
    private static final String GLOBAL_URL = "/plugins/servlet/desk";
    private static final String SITE_URL = "/plugins/servlet/desk/site/";
    private static final String SECTION_URL = "/plugins/servlet/desk/category/";
    private static final String ITEM_URL = "/plugins/servlet/desk/portal/";

    /**
     * Data version from which portal records carry portal ids; while the stored version is lower,
     * getStructures runs updatePortalsWithPortalIds first.
     */
    private static final int DATA_VERSION_PORTAL_UPDATE = 2;

    public ActiveStructureService(ActiveObjects ao, ApplicationProperties applicationProperties, SiteService siteService,
                                  CategoryService categoryService, PortalService portalService, ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper, ThemeManager themeManager, PermissionManager permissionManager, ServiceDeskManager serviceDeskManager,
                                  ProjectManager projectManager, DataVersionService dataVersionService) {
        super(ao, applicationProperties);
        this.siteService = siteService;
        this.categoryService = categoryService;
        this.portalService = portalService;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
        this.themeManager = themeManager;
        this.permissionManager = permissionManager;
        this.serviceDeskManager = serviceDeskManager;
        this.projectManager = projectManager;
        this.dataVersionService = dataVersionService;
    }

    /**
     * Sets only the ao and applicationProperties fields; all collaborator fields of this class
     * stay null with this constructor.
     */
    public ActiveStructureService(ActiveObjects ao, ApplicationProperties applicationProperties) {
        super(ao, applicationProperties);
    }

    /**
     * Places the structure directly after sibling afterId under parentId, or at position 0 when
     * afterId is not among that parent's children, shifting each later sibling down by one.
     * Returns null when the structure id has no row. Example: siblings at 0, 1 and 2 with afterId
     * naming the one at 1 give the moved row position 2 and push the old position-2 sibling to 3.
     */
    @Override
    public Structure moveStructure(int parentId, int afterId, Structure structure) {
        StructureEntity entityToBeMoved = getStructureEntity(structure.getId());
        if(entityToBeMoved == null) {
            return null;
        }
        final int oldSiteId = entityToBeMoved.getSiteId();
        List<StructureEntity> entities = getStructureEntitiesForParent(parentId);
        // afterId is searched only among the new parent's current children, so an id belonging to
        // another parent counts as no predecessor.
        StructureEntity previousEntity = entities.stream().filter(p -> p.getID() == afterId).findAny().orElse(null);
        List<StructureEntity> followingEntities;

        if(previousEntity != null) {
            // The moved row takes the predecessor's site id, so it joins the same site as its new
            // siblings.
            entityToBeMoved.setSiteId(previousEntity.getSiteId());
            entityToBeMoved.setPosition(previousEntity.getPosition() + 1);
            followingEntities = entities.stream().filter(p -> p.getPosition() > previousEntity.getPosition()).collect(Collectors.toList());
        }
        else {
            // With no predecessor the site id comes from the parent: a SITE parent contributes its
            // data id, which is the site id, while a SECTION parent passes on its own site id; at
            // parentId 0 the site id is left unchanged.
            if(parentId > 0) {
                final StructureEntity parent = getStructureEntity(parentId);
                if(parent.getType().equals(SITE_TYPE)) {
                    entityToBeMoved.setSiteId(parent.getDataId());
                }
                else {
                    entityToBeMoved.setSiteId(parent.getSiteId());
                }
            }
            entityToBeMoved.setPosition(0);
            followingEntities = entities.stream().filter(p -> p.getPosition() >= 0).collect(Collectors.toList());
        }
        // Each shifted sibling is saved on its own; positions under the old parent are not
        // compacted, so the gap the moved row leaves stays.
        for(StructureEntity e : followingEntities) {
            e.setPosition(e.getPosition() + 1);
            e.save();
        }

        // Only sections have descendants here, so only a section whose site changed needs its
        // subtree updated; the comparison uses the site id captured before any change.
        if(entityToBeMoved.getType().equals(SECTION_TYPE) && entityToBeMoved.getSiteId() != oldSiteId) {
            updateChildStructuresWithNewSiteId(entityToBeMoved.getID(), entityToBeMoved.getSiteId());
        }

        // The parent id is written after site id and position, and one save persists all three
        // together.
        entityToBeMoved.setParentId(parentId);
        entityToBeMoved.save();

        return new Structure(entityToBeMoved, applicationProperties);
    }

    /**
     * Toggles the node's sorting between ALPHABETICAL and MANUAL and returns the updated
     * structure, or null for an unknown id. On switching to ALPHABETICAL the children's stored
     * positions are first rewritten in name order, so a later switch back to MANUAL starts from
     * that alphabetical order.
     */
    @Override
    public Structure changeSorting(int id) {
        StructureEntity entityToBeUpdated = getStructureEntity(id);
        if(entityToBeUpdated == null) {
            return null;
        }
        String newSortingType = getNewSortingType(entityToBeUpdated.getSorting());

        // getNewSortingType returns the DEFAULT_SORTING constant itself, so this reference
        // comparison matches exactly when the new value is ALPHABETICAL.
        if(newSortingType == DEFAULT_SORTING) {
            updatePositionOfChildren(id);
        }

        entityToBeUpdated.setSorting(newSortingType);
        entityToBeUpdated.save();

        return new Structure(entityToBeUpdated, applicationProperties);
    }

    /**
     * Deletes the row with this id and returns a Structure built from the deleted entity, or null
     * when no such row exists.
     */
    @Override
    public Structure deleteStructure(int id) {
        StructureEntity entity = getStructureEntity(id);
        if(entity != null) {
            ao.delete(entity);
            return new Structure(entity, applicationProperties);
        }
        else {
            return null;
        }
    }

    /**
     * Creates a row when the id is unknown, otherwise overwrites site, type, sorting, parent and
     * data id of the existing row; a null or empty sorting falls back to ALPHABETICAL. A new row,
     * or one moved to a different parent, is appended after its new siblings, while a row kept
     * under the same parent keeps its position.
     */
    @Override
    public Structure saveStructure(Structure structure) {
        StructureEntity entity = getStructureEntity(structure.getId());
        // an existing structure keeps its position among the same siblings
        boolean keepsPosition = entity != null && entity.getParentId() == structure.getParentId();
        if(entity == null) {
            entity = ao.create(StructureEntity.class);
        }
        entity.setSiteId(structure.getSiteId());
        entity.setType(structure.getType());
        if(structure.getSorting() != null && !structure.getSorting().isEmpty()) {
            entity.setSorting(structure.getSorting());
        }
        else {
            entity.setSorting(DEFAULT_SORTING);
        }
        entity.setParentId(structure.getParentId());
        entity.setDataId(structure.getDataId());
        if(!keepsPosition) {
            // The entity is passed so that, when it is already the only child of this parent, the
            // position resets to 0 instead of counting itself.
            entity.setPosition(getNextAvailablePosition(structure.getParentId(), entity));
        }
        entity.save();

        Structure createdStructure = new Structure(entity, applicationProperties);

        // The URL is only the base path without a key, and every type other than SITE gets the
        // section path.
        if(createdStructure.getType().equals(SITE_TYPE)) {
            createdStructure.setUrl(SITE_URL);
        }
        else {
            createdStructure.setUrl(SECTION_URL);
        }

        return createdStructure;
    }

    /**
     * Builds the full tree for administration: only service desks whose project the logged-in user
     * may administer are included, and a read may first run the portal id step and then create
     * rows for orphans. Returns an empty list when no site is marked default or the default site
     * has no top-level row.
     */
    @Override
    public List<Structure> getStructures() {
        List<Site> sites = getSites();
        List<StructureEntity> structureEntities = getStructureEntities();
        Map<Integer, Category> categories = getCategories();
        Map<Integer, Portal> portals = getPortals();
        // These collections are consumed while the tree is built: each site, category and service
        // desk placed in the tree is removed, so what remains afterwards are the unplaced ones.
        Map<Integer, ServiceDesk> serviceDesks = getServiceDesks(true);

        if(!isDataVersionUpdated()) {
            updatePortalsWithPortalIds(portals);
        }

        Site defaultSite = sites.stream().filter(x -> x.getDefaultSite()).findAny().orElse(null);
        List<Structure> structures = new ArrayList<>();
        // Top-level rows are those with parent id 0, which are expected to be sites.
        List<StructureEntity> sitesInStructure = structureEntities.stream().filter(p -> p.getParentId() == 0).collect(Collectors.toList());
        if(sitesInStructure != null && defaultSite != null) {
            StructureEntity defaultSiteStructure = sitesInStructure.stream().filter(
                    x -> x.getDataId() == defaultSite.getId()).findAny().orElse(null);
            if (defaultSiteStructure == null) {
                return new ArrayList<>();
            }
            // Moving the default site to the front before the stable sort makes it come first
            // among sites that share its position; the sort then orders all of them by position.
            // Example: the default site and another site both at 3 end up with the default first.
            sitesInStructure.remove(defaultSiteStructure);
            sitesInStructure.add(0, defaultSiteStructure);
            sitesInStructure.sort(Comparator.comparing(StructureEntity::getPosition));
            for(int i = 0; i < sitesInStructure.size(); i++) {
                StructureEntity siteStructure = sitesInStructure.get(i);
                // A site row whose data id matches no known site yields null and is left out
                // together with its whole subtree.
                Structure structure = buildTree(siteStructure, structureEntities, sites, categories, portals, serviceDesks);
                if(structure != null) {
                    structures.add(structure);
                }
            }
            // Runs after every site was built, so only categories and service desks that no row
            // reached are attached to the default site.
            addOrphansToDefaultSite(structures, sites, categories, portals, serviceDesks, defaultSite);
            return structures;
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the first row matching data id and type, filled with name, key, view permission and
     * theme. A missing ITEM or SECTION row is created under the default site's row; a missing SITE
     * row, or a default site without a row, gives null.
     */
    @Override
    public Structure getStructureForDataId(int dataId, String type) {
        Structure structure = null;
        StructureEntity[] entities = ao.find(StructureEntity.class, Query.select().where("DATA_ID = ? AND TYPE = ?", dataId, type));
        if(entities.length > 0) {
            structure = new Structure(entities[0], applicationProperties);
        }
        // if structure could not be found in DB we create a new one
        else if(type.equals(ITEM_TYPE) || type.equals(SECTION_TYPE)) {
            structure = createStructure(dataId, type);
        }
        if(structure != null) {
            setDataForStructure(structure, true);
        }
        return structure;
    }

    /**
     * Returns every row whose site id matches, at any depth and of any type, in query order and
     * without names, keys or URLs filled in.
     */
    @Override
    public List<Structure> getChildrenForSite(int siteId) {
        List<Structure> structures = new ArrayList<>();
        StructureEntity[] children = ao.find(StructureEntity.class, Query.select().where("SITE_ID = ?", siteId));
        for(StructureEntity structureEntity : children) {
            structures.add(new Structure(structureEntity, applicationProperties));
        }
        return structures;
    }

    /**
     * Site rows ordered by position, without names, keys or themes resolved.
     */
    @Override
    public List<Structure> getStructuresForSites() {
        List<Structure> structures = new ArrayList<>();
        StructureEntity[] structureEntities = ao.find(StructureEntity.class, Query.select().where("TYPE = 'SITE'"));
        for(StructureEntity structureEntity : structureEntities) {
            structures.add(new Structure(structureEntity, applicationProperties));
        }
        structures.sort(Comparator.comparing(Structure::getPosition));
        return structures;
    }

    /**
     * Deletes every section and item row and keeps site rows; the next getStructures call then
     * finds all categories and visible service desks unplaced and recreates them under the default
     * site.
     */
    @Override
    public void resetStructure() {
        List<StructureEntity> structureEntities = getStructureEntities();
        for(StructureEntity structureEntity : structureEntities) {
            if(!structureEntity.getType().equals(SITE_TYPE)) {
                ao.delete(structureEntity);
            }
        }
    }

    /**
     * Lists the children of the node for dataId and type, resolving names and URLs from the given
     * maps; with list false it recurses into each child to fill the whole subtree. The
     * serviceDesks map is shared by the whole recursion and loses each desk as it is placed.
     * Returns null when the node can neither be found nor created.
     */
    private List<Structure> getChildrenForStructure(int dataId, String type, boolean list,
                                                    Map<Integer, ServiceDesk> serviceDesks,
                                                    Map<Integer, Category> categories,
                                                    Map<Integer, Portal> portals) {
        // getStructureForDataId may create this node's row when it is a missing ITEM or SECTION.
        Structure structure = getStructureForDataId(dataId, type);

        if(structure == null) {
            return null;
        }
        List<Structure> structures = new ArrayList<>();
        StructureEntity[] children = ao.find(StructureEntity.class, Query.select().where("PARENT_ID = ?", structure.getId()));

        for(StructureEntity structureEntity : children) {
            Structure child = new Structure(structureEntity, applicationProperties);

            // Sections are kept only when their category is in the map, which may be the caller's
            // restricted list; items only when their service desk is visible to the user.
            if(child.getType().equals(SECTION_TYPE)) {
                Category category = categories.get(child.getDataId());
                if(category != null) {
                    child.setName(category.getName());
                    child.setKey(category.getKey());
                    child.setUrl(SECTION_URL + child.getKey());
                    structures.add(child);
                }
            }
            else {
                ServiceDesk serviceDesk = serviceDesks.get(child.getDataId());
                Portal portal = portals.get(child.getDataId());
                if(serviceDesk != null) {
                    structures.add(setDataForServiceDeskStructure(child, serviceDesk, portal));
                    // Removing the placed desk lets the default-site step below see which visible
                    // desks this walk did not reach.
                    serviceDesks.remove(child.getDataId());
                }
            }

            // The recursion runs for every child, including those just skipped for a missing
            // category or desk; the result is set on the child object either way.
            if(!list) {
                child.setChildren(getChildrenForStructure(child.getDataId(), child.getType(), list, serviceDesks, categories, portals));
            }
        }

        // For the default site, visible desks still in the map that have no ITEM row anywhere get
        // a new row and are appended here. Desks that do have a row elsewhere, for instance under
        // a section not walked in list mode, are not added.
        if(structure.getType().equals(SITE_TYPE) && serviceDesks.size() > 0) {
            Site defaultSite = siteService.getDefaultSite();
            if(defaultSite.getId() == structure.getDataId()) {
                List<Integer> serviceDeskIds = new ArrayList<>();
                for(ServiceDesk sd : serviceDesks.values()) {
                    serviceDeskIds.add(sd.getId());
                }
                // Builds one bind placeholder per id, so three desks give DATA_ID IN (?, ?, ?)
                // with the ids passed as query parameters.
                String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(serviceDeskIds, Functions.constant("?")));
                Object[] serviceDeskIdArray = Iterables.toArray(serviceDeskIds, Object.class);
                StructureEntity[] sd = ao.find(StructureEntity.class,
                        Query.select().where("TYPE = 'ITEM' AND DATA_ID IN (" + placeholderCommaList + ")", serviceDeskIdArray));
                List<StructureEntity> serviceDeskStructures = Arrays.asList(sd);
                for(ServiceDesk serviceDesk : serviceDesks.values()) {
                    StructureEntity serviceDeskStructure = serviceDeskStructures.stream().filter(
                            x -> x.getDataId() == serviceDesk.getId()).findAny().orElse(null);
                    if(serviceDeskStructure == null) {
                        Structure newStructure = createStructure(serviceDesk.getId(), ITEM_TYPE);
                        structures.add(setDataForServiceDeskStructure(newStructure, serviceDesk, null));
                    }
                }
            }
        }

        // Children follow this node's sorting: ALPHABETICAL orders by name case-insensitively with
        // missing names first, any other value by stored position.
        if(structure.getSorting() != null && structure.getSorting().equals(DEFAULT_SORTING)) {
            structures.sort(Comparator.comparing(Structure::getName, nullSafeStringComparator));
        }
        else {
            structures.sort(Comparator.comparing(Structure::getPosition));
        }

        return structures;
    }

    /**
     * Loads every visible service desk without the admin filter and every portal record;
     * categories come from the caller's list when given, limiting sections to those categories,
     * and otherwise all categories are loaded.
     */
    @Override
    public List<Structure> getChildrenForStructure(int dataId, String type, boolean list, List<Category> userCategories) {
        Map<Integer, ServiceDesk> serviceDesks = getServiceDesks(false);
        Map<Integer, Portal> portals = getPortals();
        Map<Integer, Category> categories;

        if(userCategories == null) {
            categories = getCategories();
        }
        else {
            // Collectors.toMap throws IllegalStateException if the list holds two categories with
            // the same id.
            categories = userCategories.stream().collect(Collectors.toMap(Category::getId, Function.identity()));
        }
        return getChildrenForStructure(dataId, type, list, serviceDesks, categories, portals);
    }

    /**
     * Walks from parentId up through parent ids and returns the chain ordered root first,
     * including the starting node. Example: for a section B under site A, asking with B's id
     * collects B then A and reverses to A, B. An unknown id gives an empty list.
     */
    @Override
    public List<Structure> getParentStructure(int parentId, boolean includeTheme) {
        List<Structure> structures = new ArrayList<>();
        structures = getParent(parentId, includeTheme,structures);
        Collections.reverse(structures);
        return structures;
    }

    /**
     * Creates and saves a row with ALPHABETICAL sorting; siteId is a site's own id while parentId
     * is a structure row id, two different id spaces.
     */
    public StructureEntity createStructureEntity(String type, int siteId, int dataId, int parentId, int position) {
        StructureEntity entity = ao.create(StructureEntity.class);
        entity.setSiteId(siteId);
        entity.setType(type);
        entity.setSorting(DEFAULT_SORTING);
        entity.setParentId(parentId);
        entity.setDataId(dataId);
        entity.setPosition(position);
        entity.save();
        return entity;
    }

    /**
     * Resolves the portal first by the stored portal id and, when there is no portal record or
     * that lookup gives nothing, by the desk's project. When both fail the structure keeps its
     * previous name, key and URL. The key is the portal id as text and the URL appends it to
     * ITEM_URL.
     */
    private Structure setDataForServiceDeskStructure(Structure structure, ServiceDesk serviceDesk, Portal portal) {
        com.atlassian.servicedesk.api.portal.Portal atlassianPortal = null;
        if(portal != null) {
            atlassianPortal = serviceDeskCompatibilityHelper.getPortalForId(getLoggedInUser(), portal.getPortalId());
        }
        if(atlassianPortal == null) {
            atlassianPortal = getPortalForProject(serviceDesk);
        }
        if(atlassianPortal != null) {
            structure.setName(atlassianPortal.getName());
            structure.setKey(Integer.toString(atlassianPortal.getId()));
            structure.setUrl(ITEM_URL + structure.getKey());
        }
        return structure;
    }

    /**
     * Rewrites the children's positions as 0, 1, 2 and onward in case-insensitive name order, with
     * nameless children first. Names come from setDataForStructure, so an item whose portal cannot
     * be resolved sorts as nameless.
     */
    private void updatePositionOfChildren(int parentId) {
        List<StructureEntity> children = getStructureEntitiesForParent(parentId);
        // Keyed by row id so each sorted Structure can be mapped back to the entity that must be
        // saved.
        Map<Integer, StructureEntity> structureEntityMap = children.stream().collect(Collectors.toMap(Entity::getID, Function.identity()));
        List<Structure> structures = convertStructureEntitiesToStructures(children);
        structures.sort(Comparator.comparing(Structure::getName, nullSafeStringComparator));
        for(int i = 0; i < structures.size(); i++) {
            StructureEntity entity = structureEntityMap.get(structures.get(i).getId());
            entity.setPosition(i);
            entity.save();
        }
    }

    /**
     * Each conversion looks up its site, category or portal individually and loads themes, so the
     * cost grows with the number of children.
     */
    private List<Structure> convertStructureEntitiesToStructures(List<StructureEntity> structureEntities) {
        List<Structure> structures = new ArrayList<>();

        for(StructureEntity structureEntity : structureEntities) {
            Structure structure = new Structure(structureEntity, applicationProperties);
            setDataForStructure(structure, true);
            structures.add(structure);
        }
        return structures;
    }

    /**
     * Recurses while the found row has a parent id above 0; the passed list is appended to and
     * returned, so the order runs from the start node upward.
     */
    private List<Structure> getParent(int parentId, boolean includeTheme, List<Structure> structures) {
        StructureEntity[] parentEntities = ao.find(StructureEntity.class, Query.select().where("ID = ?", parentId));
        if(parentEntities.length > 0) {
            Structure structure = new Structure(parentEntities[0], applicationProperties);
            this.setDataForStructure(structure, includeTheme);
            structures.add(structure);
            if(structure.getParentId() > 0) {
                structures = getParent(structure.getParentId(), includeTheme, structures);
            }
        }
        return structures;
    }

    /**
     * Fills name, key and, for sites and sections, view permission and optionally theme by
     * fetching the referenced record through its service. URLs are not set here. Any type other
     * than the three known values is left untouched, and a missing record leaves the structure as
     * read from its row.
     */
    private void setDataForStructure(Structure structure, boolean includeTheme) {
        switch (structure.getType()) {
            case SITE_TYPE:
                Site site = siteService.getSite(structure.getDataId());
                if(site != null) {
                    structure.setName(site.getName());
                    structure.setKey(site.getKey());
                    if(site.getThemeId() > 0 && includeTheme) {
                        structure.setTheme(themeManager.getTheme(site.getThemeId(), true));
                    }
                    structure.setViewPermission(site.getViewPermission());
                }
                break;
            case SECTION_TYPE:
                Category category = categoryService.getCategory(structure.getDataId());
                if(category != null) {
                    structure.setName(category.getName());
                    structure.setKey(category.getKey());
                    if(category.getThemeId() > 0 && includeTheme) {
                        structure.setTheme(themeManager.getTheme(category.getThemeId(), true));
                    }
                    structure.setViewPermission(category.getViewPermission());
                }
                break;
            case ITEM_TYPE:
                // Items are resolved only when a portal record exists for the desk; the stored
                // portal id is tried first and the desk's project portal is the fallback.
                Portal portal = portalService.getPortalWithServiceDeskId(structure.getDataId());
                if(portal != null) {
                    com.atlassian.servicedesk.api.portal.Portal atlassianPortal = serviceDeskCompatibilityHelper.getPortalForId(getLoggedInUser(), portal.getPortalId());
                    if(atlassianPortal == null) {
                        ServiceDesk serviceDesk  = serviceDeskCompatibilityHelper.getServiceDeskById(getLoggedInUser(), structure.getDataId());
                        if(serviceDesk != null) {
                            atlassianPortal = getPortalForProject(serviceDesk);
                        }
                    }

                    if(atlassianPortal != null) {
                        structure.setName(atlassianPortal.getName());
                        structure.setKey(Integer.toString(atlassianPortal.getId()));
                    }
                }
                break;
        }
    }

    /**
     * Looks up the desk's project and asks the compatibility helper for that project's portal as
     * seen by the logged-in user.
     */
    private com.atlassian.servicedesk.api.portal.Portal getPortalForProject(ServiceDesk serviceDesk) {
        Project project = projectManager.getProjectObj(serviceDesk.getProjectId());
        return serviceDeskCompatibilityHelper.getPortalForProject(getLoggedInUser(), project);
    }

    /**
     * Returns the row with this primary key, or null when there is none.
     */
    private StructureEntity getStructureEntity(int id) {
        StructureEntity[] entities = ao.find(StructureEntity.class, Query.select().where("ID = ?", id));
        if(entities.length > 0) {
            return entities[0];
        }
        return null;
    }

    /**
     * Rows with this parent id in query order; parent id 0 gives the top-level site rows. The list
     * comes from Arrays.asList, so it is fixed-size.
     */
    private List<StructureEntity> getStructureEntitiesForParent(int parentId) {
        StructureEntity[] entities = ao.find(StructureEntity.class, Query.select().where("PARENT_ID = ?", parentId));
        return Arrays.asList(entities);
    }

    /**
     * All rows of every type in one query, so the full tree can be built in memory.
     */
    private List<StructureEntity> getStructureEntities() {
        StructureEntity[] entities = ao.find(StructureEntity.class);
        return Arrays.asList(entities);
    }

    /**
     * Returns 0 when the parent has no children or its only child is the given row itself,
     * otherwise one more than the highest sibling position. Example: siblings at 0, 2 and 5 give
     * 6. When the row is one of several children its own position also counts.
     */
    private int getNextAvailablePosition(int parentId, StructureEntity structure) {
        List<StructureEntity> siblings = getStructureEntitiesForParent(parentId);
        if((structure != null && siblings.size() == 1 && siblings.get(0).getID() == structure.getID()) ||
                siblings.size() == 0) {
            return 0;
        }
        else {
            StructureEntity lastEntity = Collections.max(siblings, Comparator.comparing(StructureEntity::getPosition));
            return lastEntity.getPosition() + 1;
        }
    }

    /**
     * Builds one node and, depth first, its subtree from the preloaded rows. Name, theme and URL
     * are set before the existence check, and that check also consumes the referenced site,
     * category or desk from its collection. A row whose target is unknown, or already consumed by
     * an earlier row of the same type and data id, returns null and drops its subtree.
     */
    private Structure buildTree(StructureEntity structureEntity,
                                List<StructureEntity> structureEntities,
                                List<Site> sites,
                                Map<Integer, Category> categories,
                                Map<Integer, Portal> portals,
                                Map<Integer, ServiceDesk> serviceDesks) {
        Structure structure = new Structure(structureEntity, applicationProperties);
        setThemeAndName(structure, sites, portals, categories, serviceDesks);

        // Because matched entries are removed, a second row pointing at the same target is treated
        // as nonexistent.
        boolean exists = findAndRemoveFromBaseCollection(structureEntity, sites, categories, serviceDesks);
        if(!exists) {
            return null;
        }

        // Children are found by scanning all rows for this row's id, so each node costs one pass
        // over the whole list.
        List<StructureEntity> children = structureEntities.stream().filter(
                p -> p.getParentId() == structureEntity.getID()).collect(Collectors.toList());

        List<Structure> structureChildren = new ArrayList<>();
        for(int i = 0; i < children.size(); i++) {
            StructureEntity child = children.get(i);
            Structure childStructure = buildTree(child, structureEntities, sites, categories, portals, serviceDesks);
            if(childStructure != null) {
                structureChildren.add(childStructure);
            }
        }
        // Same ordering rule as getChildrenForStructure, decided by this node's own sorting value.
        if(structure.getSorting() != null && structure.getSorting().equals(DEFAULT_SORTING)) {
            structureChildren.sort(Comparator.comparing(Structure::getName, nullSafeStringComparator));
        }
        else {
            structureChildren.sort(Comparator.comparing(Structure::getPosition));
        }
        structure.setChildren(structureChildren);
        return structure;
    }

    /**
     * Returns whether the row's target is still in its collection and removes it if so; a null
     * row, null type or unrecognised type returns false.
     */
    private boolean findAndRemoveFromBaseCollection(StructureEntity structureEntity,  List<Site> sites,
                                                    Map<Integer, Category> categories,
                                                    Map<Integer, ServiceDesk> serviceDesks) {
        if(structureEntity == null || structureEntity.getType() == null) {
            return false;
        }

        boolean exists = false;
        switch (structureEntity.getType()) {
            case SITE_TYPE:
                Site site = sites.stream().filter(x -> x.getId() == structureEntity.getDataId()).findAny().orElse(null);
                exists = site != null;
                if(exists) {
                    sites.remove(site);
                }
                break;
            case SECTION_TYPE:
                Category category = categories.get(structureEntity.getDataId());
                exists = category != null;
                if(exists) {
                    categories.remove(structureEntity.getDataId());
                }
                break;
            case ITEM_TYPE:
                ServiceDesk serviceDesk = serviceDesks.get(structureEntity.getDataId());
                exists = serviceDesk != null;
                if(exists) {
                    serviceDesks.remove(structureEntity.getDataId());
                }
                break;
        }
        return exists;
    }

    /**
     * Gives every category and service desk left in the maps a new saved row under the default
     * site's node, at consecutive positions after its highest existing child, and appends them to
     * that node's children in the returned tree. Example: children at 0 to 3 plus two leftover
     * categories give new rows at 4 and 5. Nothing happens when the default site is not in the
     * tree.
     */
    private void addOrphansToDefaultSite(List<Structure> structures,
                                         List<Site> sites,
                                         Map<Integer, Category> categories,
                                         Map<Integer, Portal> portals,
                                         Map<Integer, ServiceDesk> serviceDesks, Site defaultSite) {
        Structure defaultSiteStructure = getDefaultSiteFromStructures(structures, defaultSite.getId());

        if(defaultSiteStructure == null) {
            return;
        }

        int firstAvailablePosition = 0;
        if(defaultSiteStructure.getChildren().size() > 0) {
            firstAvailablePosition = Collections.max(defaultSiteStructure.getChildren(), Comparator.comparing(Structure::getPosition)).getPosition() + 1;
        }

        List<Structure> orphanStructures = new ArrayList<>();
        // Categories still in the map were not consumed by any row; the map entry is kept, so
        // setThemeAndName can still name the new section from it.
        for (Category category : categories.values()) {
            StructureEntity structureEntity = createStructureEntity(SECTION_TYPE, defaultSite.getId(), category.getId(), defaultSiteStructure.getId(), firstAvailablePosition);
            Structure newStructure = new Structure(structureEntity, applicationProperties);
            setThemeAndName(newStructure, sites, portals, categories, serviceDesks);
            orphanStructures.add(newStructure);
            firstAvailablePosition++;
        }

        // A portal record is saved first so that setThemeAndName below finds it in the map and
        // takes the stored-portal branch.
        for (ServiceDesk serviceDesk : serviceDesks.values()) {
            Portal portal = new Portal();
            portal.setServiceDeskId(serviceDesk.getId());
            com.atlassian.servicedesk.api.portal.Portal atlassianPortal = getPortalForProject(serviceDesk);
            if(atlassianPortal != null) {
                portal.setPortalId(atlassianPortal.getId());
            }
            try {
                portal = portalService.addPortal(portal);
                portals.put(portal.getServiceDeskId(), portal);
            } catch (Exception e) {
                // a failed portal insert is ignored; the structure is still created
            }

            StructureEntity structureEntity = createStructureEntity(ITEM_TYPE, defaultSite.getId(), serviceDesk.getId(), defaultSiteStructure.getId(), firstAvailablePosition);
            Structure newStructure = new Structure(structureEntity, applicationProperties);
            setThemeAndName(newStructure, sites, portals, categories, serviceDesks);
            orphanStructures.add(newStructure);
            firstAvailablePosition++;
        }

        // New rows go after the already sorted children without another sort, whatever the node's
        // sorting is.
        List<Structure> newList = new ArrayList<>();
        newList.addAll(defaultSiteStructure.getChildren());
        newList.addAll(orphanStructures);

        defaultSiteStructure.setChildren(newList);
    }

    /**
     * Fills theme, name, key, URL and, for sites and sections, view permission from the preloaded
     * collections instead of per-row service calls. For an item with no portal record, a record is
     * saved for the desk when the desk is visible, and no theme is applied in that case.
     */
    private void setThemeAndName(Structure structure, List<Site> sites, Map<Integer, Portal> portals,
                                 Map<Integer, Category> categories, Map<Integer, ServiceDesk> serviceDeskMap) {
        if(structure == null || structure.getType() == null) {
            return;
        }

        switch (structure.getType()) {
            case SITE_TYPE:
                Site site = sites.stream().filter(x -> x.getId() == structure.getDataId()).findAny().orElse(null);
                if(site != null) {
                    if(site.getThemeId() > 0) {
                        structure.setTheme(themeManager.getTheme(site.getThemeId(), true));
                    }
                    structure.setName(site.getName());
                    structure.setKey(site.getKey());
                    // The default site links to the global desk URL; other sites append their key
                    // to the site path.
                    if(site.getDefaultSite()) {
                        structure.setUrl(GLOBAL_URL);
                    }
                    else {
                        structure.setUrl(SITE_URL + structure.getKey());
                    }
                    structure.setViewPermission(site.getViewPermission());
                }
                break;
            case SECTION_TYPE:
                Category category = categories.get(structure.getDataId());
                if(category != null) {
                    if(category.getThemeId() > 0) {
                        structure.setTheme(themeManager.getTheme(category.getThemeId(), true));
                    }
                    structure.setName(category.getName());
                    structure.setKey(category.getKey());
                    structure.setUrl(SECTION_URL + structure.getKey());
                    structure.setViewPermission(category.getViewPermission());
                }
                break;
            case ITEM_TYPE:
                Portal portal = portals.get(structure.getDataId());
                com.atlassian.servicedesk.api.portal.Portal atlassianPortal = null;
                // A desk without a portal record gets one saved, holding the portal id when the
                // project has a portal; on success it goes into the shared map so later lookups
                // reuse it.
                if(portal == null) {
                    portal = new Portal();
                    portal.setServiceDeskId(structure.getDataId());
                    ServiceDesk serviceDesk  = serviceDeskCompatibilityHelper.getServiceDeskById(getLoggedInUser(), structure.getDataId());
                    if(serviceDesk != null) {
                        atlassianPortal = getPortalForProject(serviceDesk);
                        if(atlassianPortal != null) {
                            portal.setPortalId(atlassianPortal.getId());
                        }
                        try {
                            portal = portalService.addPortal(portal);
                            portals.put(portal.getServiceDeskId(), portal);

                        } catch (Exception e) {
                            // a failed portal insert is ignored; name and key are still set
                        }
                    }
                } else {
                    // With a portal record its theme applies, and the stored portal id is tried
                    // before falling back to the project portal of the desk found in
                    // serviceDeskMap.
                    if(portal.getThemeId() > 0) {
                        structure.setTheme(themeManager.getTheme(portal.getThemeId(), true));
                    }
                    atlassianPortal = serviceDeskCompatibilityHelper.getPortalForId(getLoggedInUser(), portal.getPortalId());
                    if(atlassianPortal == null) {
                        ServiceDesk serviceDesk = serviceDeskMap.get(portal.getServiceDeskId());
                        if(serviceDesk != null) {
                            atlassianPortal = getPortalForProject(serviceDesk);
                        }
                    }
                }
                if(atlassianPortal != null) {
                    structure.setName(atlassianPortal.getName());
                    structure.setKey(Integer.toString(atlassianPortal.getId()));
                    structure.setUrl(ITEM_URL + structure.getKey());
                }
                break;
        }
    }

    /**
     * Creates a row for a missing item or section as a child of the default site's row, appended
     * after its existing children. Any type other than ITEM is stored as SECTION. Returns null
     * when the default site has no SITE row.
     */
    private Structure createStructure(int dataId, String type) {
        Site site = siteService.getDefaultSite();
        StructureEntity[] defaultSiteStructure = ao.find(StructureEntity.class, Query.select().where("DATA_ID = ? AND TYPE = ?", site.getId(), SITE_TYPE));
        if(defaultSiteStructure.length > 0) {
            int position = getNextAvailablePosition(defaultSiteStructure[0].getID(), null);
            StructureEntity structureEntity;
            if(type.equals(ITEM_TYPE)) {
                structureEntity = createStructureEntity(ITEM_TYPE,
                        defaultSiteStructure[0].getDataId(), dataId,
                        defaultSiteStructure[0].getID(), position);
            }
            else {
                structureEntity = createStructureEntity(SECTION_TYPE,
                        defaultSiteStructure[0].getDataId(), dataId,
                        defaultSiteStructure[0].getID(), position);

            }
            return new Structure(structureEntity, applicationProperties);
        }
        else {
            return null;
        }
    }

    private List<Site> getSites() {
        return siteService.getSites();
    }

    /**
     * Finds the node whose data id is the default site's id; callers pass the top-level list, so
     * only sites are compared.
     */
    private Structure getDefaultSiteFromStructures(List<Structure> structures, int defaultSiteId) {
        return structures.stream().filter(x -> x.getDataId() == defaultSiteId).findAny().orElse(null);
    }

    /**
     * Keyed by category id; duplicate ids would make toMap throw IllegalStateException.
     */
    private Map<Integer, Category> getCategories() {
        List<Category> result = categoryService.getCategories();
        return result.stream().collect(Collectors.toMap(Category::getId, Function.identity()));
    }

    /**
     * Keyed by service desk id, so each desk maps to one portal record; two records for the same
     * desk would make toMap throw IllegalStateException.
     */
    private Map<Integer, Portal> getPortals() {
        List<Portal> result = portalService.getPortals();
        return result.stream().collect(Collectors.toMap(Portal::getServiceDeskId, Function.identity()));
    }

    /**
     * Returns the desks visible to the logged-in user keyed by id, and an empty map for an
     * anonymous request. With filterForAdmin only desks whose project the user may administer are
     * kept.
     */
    private Map<Integer, ServiceDesk> getServiceDesks(boolean filterForAdmin) {
        List<ServiceDesk> allowedServiceDesks = new ArrayList<>();
        ApplicationUser loggedInUser = getLoggedInUser();
        if(loggedInUser != null) {
            List<ServiceDesk> serviceDesks = serviceDeskCompatibilityHelper.getServiceDesks(loggedInUser);
            for (ServiceDesk serviceDesk : serviceDesks) {
                Project project = serviceDeskManager.getProjectForServiceDesk(serviceDesk.getId());
                if (!filterForAdmin || permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, loggedInUser)) {
                    allowedServiceDesks.add(serviceDesk);
                }
            }
        }
        return allowedServiceDesks.stream().collect(Collectors.toMap(ServiceDesk::getId, Function.identity()));
    }

    /**
     * ALPHABETICAL becomes MANUAL, while null or any other value becomes ALPHABETICAL.
     */
    private String getNewSortingType(String currentSortingType) {
        if(currentSortingType != null && currentSortingType.equals(DEFAULT_SORTING)) {
            return "MANUAL";
        }
        else {
            return DEFAULT_SORTING;
        }
    }

    /**
     * True once the latest recorded data version is at least 2; having no recorded version counts
     * as not updated.
     */
    private boolean isDataVersionUpdated() {
        DataVersionEntity latestDataVersion = dataVersionService.getLatestDataVersion();
        if(latestDataVersion != null && latestDataVersion.getDataVersion() >= DATA_VERSION_PORTAL_UPDATE) {
            return true;
        }
        return false;
    }

    /**
     * Sets each portal record's portal id from its desk's project portal and saves it, then
     * records version 2 so the step does not run again. Records whose desk is not visible to the
     * current user, or whose project has no portal, are left unchanged, and the version is
     * recorded regardless.
     */
    private void updatePortalsWithPortalIds(Map<Integer, Portal> portals) {
        Map<Integer, ServiceDesk> serviceDeskMap = getServiceDesks(false);
        for (Map.Entry<Integer, Portal> entry : portals.entrySet()) {
            ServiceDesk serviceDeskForPortal = serviceDeskMap.get(entry.getValue().getServiceDeskId());
            if(serviceDeskForPortal != null) {
                com.atlassian.servicedesk.api.portal.Portal atlassianPortal = getPortalForProject(serviceDeskForPortal);
                if(atlassianPortal != null) {
                    entry.getValue().setPortalId(atlassianPortal.getId());
                    portalService.savePortal(entry.getValue());
                }
            }
        }
        dataVersionService.addDataVersion(DATA_VERSION_PORTAL_UPDATE);
    }

    /**
     * Sets the new site id on all rows below parentId, descending only through sections because
     * items have no children.
     */
    private void updateChildStructuresWithNewSiteId(int parentId, int newSiteId) {
        StructureEntity[] children = ao.find(StructureEntity.class, Query.select().where("PARENT_ID = ?", parentId));
        for(StructureEntity structureEntity : children) {
            structureEntity.setSiteId(newSiteId);
            structureEntity.save();
            if(structureEntity.getType().equals(SECTION_TYPE)) {
                updateChildStructuresWithNewSiteId(structureEntity.getID(), newSiteId);
            }
        }
    }

    /**
     * Null for anonymous requests, which getServiceDesks turns into an empty map.
     */
    private ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
}
