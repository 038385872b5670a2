/*
 * Shared base for the Active Objects services, holding the ActiveObjects handle, Jira application
 * properties and one Jackson ObjectMapper for subclasses. Its lookup helpers fetch theme, layout
 * and their version rows by key and pass the result through returnFirst. A lookup can therefore
 * delete rows: whenever a query matches more than one row, every row after the first is removed.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.common.base.Preconditions;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeVersionEntity;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Subclasses reach these fields directly. None is final, so a subclass may reassign them.
 */
public abstract class AbstractService {
    protected ActiveObjects ao;
    protected ApplicationProperties applicationProperties;
    protected ObjectMapper objectMapper;

    public AbstractService(ActiveObjects ao, ApplicationProperties applicationProperties) {
        // Only ActiveObjects is null-checked and fails fast with a NullPointerException;
        // applicationProperties may be null.
        this.ao = Preconditions.checkNotNull(ao);
        this.applicationProperties = applicationProperties;

        // One mapper per service instance, reused for every JSON conversion the subclass performs.
        this.objectMapper = new ObjectMapper();
    }

    protected ThemeEntity getThemeEntity(int id) {
        ThemeEntity[] themeEntities = ao.find(ThemeEntity.class, Query.select().where("ID = ?", id));
        return (ThemeEntity) returnFirst(themeEntities);
    }

    protected ThemeVersionEntity getThemeVersionEntity(int id, int versionNumber) {
        // A theme version is found by its parent theme's ID and its version number, not by the
        // row's own ID.
        ThemeVersionEntity[] themeVersionEntities = ao.find(ThemeVersionEntity.class, Query.select().where("THEME_ENTITY_ID = ? AND VERSION_NUMBER = ?", id, versionNumber));
        return (ThemeVersionEntity) returnFirst(themeVersionEntities);
    }

    protected LayoutEntity getLayoutEntity(int id) {
        LayoutEntity[] layoutEntities = ao.find(LayoutEntity.class, Query.select().where("ID = ?", id));
        return (LayoutEntity) returnFirst(layoutEntities);
    }

    protected LayoutVersionEntity getLayoutVersionEntity(int id, int versionNumber) {
        // This matches LAYOUT_ENTITY_ID and VERSION_NUMBER, so callers pass a version number, not
        // a version row ID.
        LayoutVersionEntity[] layoutVersionEntities = ao.find(LayoutVersionEntity.class, Query.select().where("LAYOUT_ENTITY_ID = ? AND VERSION_NUMBER = ?", id, versionNumber));
        return (LayoutVersionEntity) returnFirst(layoutVersionEntities);
    }

    /**
     * Returns the first entity and deletes any of the left over records.
     */
    protected Entity returnFirst(Entity[] entities) {
        // Both a null array and an empty array mean no match.
        if (entities == null || entities.length == 0) {
            return null;
        } else if (entities.length == 1) {
            return entities[0];
        } else {
            // For example, three matches delete indices 1 and 2 and return index 0. Which row
            // lands first is whatever order find returns, because no ORDER BY is given.
            for (int i = 1; i < entities.length; i++) {
                ao.delete(entities[i]);
            }
            return entities[0];
        }
    }
}
