/*
 * Gathers what is known of one category for Jackson to write out from the annotated fields: its
 * layout, an edit flag, name, key, id, and the ids of its service desks and portals. Code fills it
 * through setters, and only the service desk ids can be read back.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.clients;

import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class CategoryInfo {

    @JsonProperty
    private Layout layout;

    @JsonProperty
    private boolean canEdit;

    @JsonProperty
    private String name;

    @JsonProperty
    private String key;

    @JsonProperty
    private int id;

    @JsonProperty
    private List<Integer> serviceDeskIds;

    @JsonProperty
    private List<Integer> portalIds;

    public void setLayout(Layout layout) { this.layout = layout; }

    public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }

    public void setName(String name) { this.name = name; }

    public void setKey(String key) { this.key = key; }

    public void setId(int id) { this.id = id; }

    /**
     * Returns the stored list itself, or null if none was set, so a caller that changes the list
     * changes this object.
     */
    public List<Integer> getServiceDeskIds() { return this.serviceDeskIds; }
    public void setServiceDeskIds(List<Integer> serviceDeskIds) { this.serviceDeskIds = serviceDeskIds; }

    public void setPortalIds(List<Integer> portalIds) { this.portalIds = portalIds; }
}
