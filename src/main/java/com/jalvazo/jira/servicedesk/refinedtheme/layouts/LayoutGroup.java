/*
 * Settings for one group in a layout, read from JSON by Jackson, which drops unknown properties
 * instead of failing: a sign-in flag, user group names and a background. The background has no
 * getter, and getUserGroups gives null when the JSON had no list.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LayoutGroup implements Serializable {
    @JsonProperty
    private boolean requireAuth;

    @JsonProperty
    private List<String> userGroups;

    @JsonProperty
    private LayoutGroupBackground background;

    public LayoutGroup() {
        // Empty constructor to support Json Parsing
    }

    public boolean getRequireAuth() {
        return requireAuth;
    }

    public List<String> getUserGroups() {
        return userGroups;
    }
}
