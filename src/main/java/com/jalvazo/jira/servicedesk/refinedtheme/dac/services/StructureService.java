package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;

import java.util.List;

@Transactional
public interface StructureService {
    List<Structure> getStructures();
    List<Structure> getParentStructure(int dataId, boolean childLayout);
    Structure getStructureForDataId(int dataId, String type);
    List<Structure> getChildrenForSite(int siteId);
    List<Structure> getChildrenForStructure(int structureId, String type, boolean withPortals, List<Category> categories);
    Structure moveStructure(int id, int position, Structure parentStructureData);
    Structure changeSorting(int structureId);
    Structure deleteStructure(int id);
    Structure saveStructure(Structure structure);
    List<Structure> getStructuresForSites();
    void resetStructure();
}
