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

    public Layout getLayout() { return this.layout; }
    public void setLayout(Layout layout) { this.layout = layout; }

    public boolean canEdit() { return this.canEdit; }
    public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }

    public String getName() { return this.name; }
    public void setName(String name) { this.name = name; }

    public String getKey() { return this.key; }
    public void setKey(String key) { this.key = key; }

    public int getId() { return this.id; }
    public void setId(int id) { this.id = id; }

    public List<Integer> getServiceDeskIds() { return this.serviceDeskIds; }
    public void setServiceDeskIds(List<Integer> serviceDeskIds) { this.serviceDeskIds = serviceDeskIds; }

    public void setPortalIds(List<Integer> portalIds) { this.portalIds = portalIds; }
}
