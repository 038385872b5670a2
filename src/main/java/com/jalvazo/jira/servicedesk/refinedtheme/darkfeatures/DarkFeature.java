/*
 * Carries a key with its numeric id. The object is either left empty for Jackson to fill from JSON
 * or copied from a stored DarkFeatureEntity, and with no setters those are the only ways its
 * values change.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.DarkFeatureEntity;

import org.codehaus.jackson.annotate.JsonProperty;

public class DarkFeature {
    @JsonProperty
    private int id;

    @JsonProperty
    private String key;

    public DarkFeature() {
        // Empty constructor to support Json Parsing
    }

    public DarkFeature(DarkFeatureEntity darkFeatureEntity) {
        this.id = darkFeatureEntity.getID();
        this.key = darkFeatureEntity.getKey();
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
