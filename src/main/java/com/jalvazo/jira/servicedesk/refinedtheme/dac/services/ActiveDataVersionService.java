/*
 * Records applied data-version numbers in DataVersionEntity rows and reports the highest one.
 * Callers can compare that number against what they need, then append a row with addDataVersion.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.DataVersionEntity;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ActiveDataVersionService implements DataVersionService {
    /**
     * This field is public and not null-checked, unlike the one in AbstractService.
     */
    public ActiveObjects ao;

    public ActiveDataVersionService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public DataVersionEntity getLatestDataVersion() {
        final List<DataVersionEntity> dataVersionEntities = new ArrayList<>();
        // Only ID and DATA_VERSION are loaded, and rows arrive in descending version order. Every
        // row is collected, even though only the first one is used.
        ao.stream(DataVersionEntity.class, Query.select("ID, DATA_VERSION").order("DATA_VERSION DESC"), entity -> {
            dataVersionEntities.add(entity);
        });

        // With no rows, null is returned, which callers must treat as no version recorded.
        if (dataVersionEntities.size() > 0) {
            return dataVersionEntities.get(0);
        }
        return null;
    }

    @Override
    public DataVersionEntity addDataVersion(int version) {
        // DATA_VERSION is supplied at insert time through DBParam, so the row is created with its
        // value already set.
        DataVersionEntity dataVersionEntity = ao.create(DataVersionEntity.class,
                new DBParam("DATA_VERSION", version));

        dataVersionEntity.save();

        return dataVersionEntity;
    }
}
