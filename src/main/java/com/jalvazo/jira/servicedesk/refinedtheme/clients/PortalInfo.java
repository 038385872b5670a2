/*
 * Holds the portal-specific part of a Client, serialized to JSON through the annotated fields.
 * DefaultClientManager fills it per request; canEdit reflects project administration permission
 * and active reflects whether theming is switched on for the portal.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.clients;

import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;

import org.codehaus.jackson.annotate.JsonProperty;

public class PortalInfo {

    @JsonProperty
    private Layout portalLayout;
    /**
     * Stored as the portal provides it, without the group filtering applied to portalLayout.
     */
    @JsonProperty
    private Layout requestLayout;
    @JsonProperty
    private boolean canEdit;
    @JsonProperty
    private boolean active;

    public Layout getPortalLayout() { return this.portalLayout; }
    public void setPortalLayout(Layout layout) { this.portalLayout = layout; }

    public Layout getRequestLayout() { return this.requestLayout; }
    public void setRequestLayout(Layout requestLayout) { this.requestLayout = requestLayout; }

    public boolean canEdit() { return this.canEdit; }
    public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }

    public boolean isActive() { return this.active; }
    public void setActive(boolean active) { this.active = active; }

}
