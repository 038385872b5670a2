package com.jalvazo.jira.servicedesk.refinedtheme.clients;

import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class JSDClient {

    @JsonProperty
    private boolean themingGloballyActivated;

    @JsonProperty
    private List<Portal> portals;

    public boolean isThemingGloballyActivated() { return this.themingGloballyActivated; }
    public void setThemingGloballyActivated(boolean themingGloballyActivated) { this.themingGloballyActivated = themingGloballyActivated; }

    public void setPortals(List<Portal> portals) { this.portals = portals; }
}
