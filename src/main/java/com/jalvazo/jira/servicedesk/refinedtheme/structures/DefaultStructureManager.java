/*
 * Passes every structure operation straight to the injected StructureService and returns its
 * result unchanged, with no caching, validation or permission checks added here. Reads, moves,
 * sorting changes, deletes, saves and the reset all forward their arguments as received, so any
 * rule about ids, types or order is enforced by the service.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.structures;

import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.StructureService;

import java.util.List;

public class DefaultStructureManager implements StructureManager {
    /**
     * Set once in the constructor and used by each method; the class holds no other state.
     */
    private StructureService structureService;

    public DefaultStructureManager(StructureService structureService) {
        this.structureService = structureService;
    }

    @Override
    public List<Structure> getStructures() {
        return this.structureService.getStructures();
    }

    @Override
    public List<Structure> getParentStructure(int id, boolean includeTheme) {
        return this.structureService.getParentStructure(id, includeTheme);
    }

    @Override
    public Structure getStructureForDataId(int dataId, String type) {
        return this.structureService.getStructureForDataId(dataId, type);
    }

    @Override
    public List<Structure> getChildrenForSite(int siteId) {
        return this.structureService.getChildrenForSite(siteId);
    }

    @Override
    public List<Structure> getChildrenForStructure(int dataId, String type, boolean list,
            List<Category> userCategories) {
        // The user's categories reach the service exactly as given, so any filtering of children
        // by category happens there, not here.
        return this.structureService.getChildrenForStructure(dataId, type, list, userCategories);
    }

    @Override
    public Structure moveStructure(int parentId, int afterId, Structure structure) {
        return this.structureService.moveStructure(parentId, afterId, structure);
    }

    @Override
    public Structure changeSorting(int id) {
        return this.structureService.changeSorting(id);
    }

    @Override
    public Structure deleteStructure(int id) {
        return this.structureService.deleteStructure(id);
    }

    @Override
    public Structure saveStructure(Structure structure) {
        return this.structureService.saveStructure(structure);
    }

    @Override
    public void resetStructure() {
        this.structureService.resetStructure();
    }

}
