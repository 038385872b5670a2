/*
 * Declares operations on structure entries, each pointing at data through an id and a type string,
 * such as the SITE entry the version 2 upgrade task creates; entries can be listed, looked up,
 * moved, re-sorted, saved, deleted or reset.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;

import java.util.List;

@Transactional
public interface StructureService {
    List<Structure> getStructures();
    List<Structure> getParentStructure(int parentId, boolean includeTheme);
    Structure getStructureForDataId(int dataId, String type);
    List<Structure> getChildrenForSite(int siteId);
    List<Structure> getChildrenForStructure(int dataId, String type, boolean list, List<Category> userCategories);
    Structure moveStructure(int parentId, int afterId, Structure structure);
    Structure changeSorting(int id);
    Structure deleteStructure(int id);
    Structure saveStructure(Structure structure);
    List<Structure> getStructuresForSites();
    void resetStructure();
}
