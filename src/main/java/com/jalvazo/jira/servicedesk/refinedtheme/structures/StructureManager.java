/*
 * Declares the structure operations callers use: listing structures, finding parents, children and
 * the structure for a data id and type, and moving, re-sorting, deleting, saving and resetting
 * structures.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.structures;

import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;

import java.util.List;

public interface StructureManager {
    List<Structure> getStructures();

    List<Structure> getParentStructure(int id, boolean includeTheme);

    Structure getStructureForDataId(int dataId, String type);

    List<Structure> getChildrenForSite(int siteId);

    List<Structure> getChildrenForStructure(int dataId, String type, boolean list, List<Category> userCategories);

    Structure moveStructure(int parentId, int afterId, Structure structure);

    Structure changeSorting(int id);

    Structure deleteStructure(int id);

    Structure saveStructure(Structure structure);

    void resetStructure();

}
