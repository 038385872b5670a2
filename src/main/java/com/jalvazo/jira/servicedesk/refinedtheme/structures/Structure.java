/*
 * One node in a tree of structures, moved to and from JSON by Jackson, which skips unknown
 * properties. The entity constructor copies only the seven stored values: id, type, parent,
 * position, data id, site id and sorting. Name, key, URL, theme, view permission and children stay
 * null until set through setters or JSON. A node holds its children as objects but its parent only
 * as an id.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.structures;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.StructureEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Structure {
    /**
     * No setter, so id changes only through the entity constructor or JSON.
     */
    @JsonProperty
    private int id;

    @JsonProperty
    private String type;

    /**
     * setChildren does not touch this, and nothing here keeps parentId in step with the node that
     * lists this one as a child.
     */
    @JsonProperty
    private int parentId;

    @JsonProperty
    private int position;

    @JsonProperty
    private int dataId;

    @JsonProperty
    private int siteId;

    /**
     * No setter; like id, this comes only from the entity or JSON.
     */
    @JsonProperty
    private String sorting;

    @JsonProperty
    private String name;

    @JsonProperty
    private String key;

    /**
     * No getter, so Java code cannot read this back, but Jackson still writes it out.
     */
    @JsonProperty
    private String url;

    @JsonProperty
    private Theme theme;

    @JsonProperty
    private RefinedPermission viewPermission;

    @JsonProperty
    private List<Structure> children;

    public Structure() {
        // Empty constructor to support Json Parsing
    }

    public Structure(StructureEntity structureEntity, ApplicationProperties applicationProperties) {
        this.id = structureEntity.getID();
        this.type = structureEntity.getType();
        this.parentId = structureEntity.getParentId();
        this.position = structureEntity.getPosition();
        this.dataId = structureEntity.getDataId();
        this.siteId = structureEntity.getSiteId();
        this.sorting = structureEntity.getSorting();
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getParentId() {
        return parentId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getSorting() {
        return sorting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public RefinedPermission getViewPermission() {
        return viewPermission;
    }

    public void setViewPermission(RefinedPermission viewPermission) {
        this.viewPermission = viewPermission;
    }

    /**
     * A null list gives a new empty list on each call, and that list is not stored, so anything
     * added to it on a node without children is lost. After setChildren attaches a list, the
     * stored list itself is returned and adds reach this node.
     */
    public List<Structure> getChildren() {
        if (this.children == null) {
            return new ArrayList<Structure>();
        }
        return children;
    }

    public void setChildren(List<Structure> children) {
        this.children = children;
    }
}
