/*
 * Carries a permission's id, type and groups, copied from a RefinedPermissionEntity or filled by
 * Jackson from JSON. Type and groups can be changed later, while id has no setter and stays as
 * built.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.permissions;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;

import org.codehaus.jackson.annotate.JsonProperty;

public class RefinedPermission {
    @JsonProperty
    private int id;

    @JsonProperty
    private String type;

    /**
     * All groups sit in one string, taken as is from the entity; nothing here splits or checks it.
     */
    @JsonProperty
    private String groups;

    public RefinedPermission() {
        // Empty constructor to support Json Parsing
    }

    public RefinedPermission(RefinedPermissionEntity refinedPermissionEntity) {
        this.id = refinedPermissionEntity.getID();
        this.type = refinedPermissionEntity.getPermissionType();
        this.groups = refinedPermissionEntity.getGroups();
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

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }
}
