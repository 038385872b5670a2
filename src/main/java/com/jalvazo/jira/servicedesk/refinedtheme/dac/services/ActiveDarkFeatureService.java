/*
 * Stores dark-feature flags in DarkFeatureEntity rows and wraps them as DarkFeature objects.
 * Lookups by ID serve save and delete, and lookups by key serve reads. Saving is an upsert on the
 * ID that writes only the key. When several rows match, each lookup takes the first and leaves the
 * rest.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.DarkFeatureEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures.DarkFeature;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class ActiveDarkFeatureService extends AbstractService implements DarkFeatureService {

    public ActiveDarkFeatureService(ActiveObjects ao, ApplicationProperties applicationProperties) {
        super(ao, applicationProperties);
    }

    private DarkFeatureEntity getDarkFeatureEntity(int id) {
        DarkFeatureEntity[] darkFeatureEntities = ao.find(DarkFeatureEntity.class, Query.select().where("ID = ?", id));
        if (darkFeatureEntities.length > 0) {
            return darkFeatureEntities[0];
        } else
            return null;
    }

    private DarkFeatureEntity getDarkFeatureEntityByKey(String key) {
        // Keys are not deduplicated here, so duplicate keys resolve to whichever row find returns
        // first.
        DarkFeatureEntity[] darkFeatureEntities = ao.find(DarkFeatureEntity.class, Query.select().where("KEY = ?", key));
        if (darkFeatureEntities.length > 0) {
            return darkFeatureEntities[0];
        } else
            return null;
    }

    @Override
    public List<DarkFeature> getDarkFeatures() {
        List<DarkFeature> darkFeatures = new ArrayList<>();
        // Every flag row is read with no filter.
        DarkFeatureEntity[] darkFeaturesEntities = ao.find(DarkFeatureEntity.class);
        for (DarkFeatureEntity darkFeatureEntity : darkFeaturesEntities)
            darkFeatures.add(new DarkFeature(darkFeatureEntity));
        return darkFeatures;
    }

    @Override
    public DarkFeature getDarkFeature(String key) {
        DarkFeatureEntity darkFeatureEntity = getDarkFeatureEntityByKey(key);
        if (darkFeatureEntity != null)
            return new DarkFeature(darkFeatureEntity);
        else
            return null;
    }

    @Override
    public DarkFeature saveDarkFeature(DarkFeature darkFeature) {
        // An ID with no matching row, such as one never assigned, leads to a new row with a
        // generated ID instead of an error.
        DarkFeatureEntity darkFeatureEntity = getDarkFeatureEntity(darkFeature.getId());
        //If null create a new one
        if (darkFeatureEntity == null)
            darkFeatureEntity = ao.create(DarkFeatureEntity.class);
        // Only the key is copied; no other DarkFeature fields are persisted by this method.
        darkFeatureEntity.setKey(darkFeature.getKey());
        darkFeatureEntity.save();
        return new DarkFeature(darkFeatureEntity);
    }

    @Override
    public DarkFeature deleteDarkFeature(int id) {
        // An unknown ID returns null and deletes nothing.
        DarkFeatureEntity darkFeatureEntity = getDarkFeatureEntity(id);
        if (darkFeatureEntity != null) {
            ao.delete(darkFeatureEntity);
            return new DarkFeature(darkFeatureEntity);
        } else
            return null;
    }
}
