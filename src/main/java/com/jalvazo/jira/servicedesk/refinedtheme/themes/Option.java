/*
 * Holds the sections of one option, filled from JSON by Jackson with unknown properties ignored.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Option implements Serializable {
    @JsonProperty
    private List<Section> sections;

    public Option() {
        // Empty constructor to support Json Parsing
    }

    /**
     * Never null: with no sections stored, a new empty list comes back on each call, and changes
     * to it do not reach this object.
     */
    @NotNull
    public List<Section> getSections() {
        if (this.sections == null) {
            return new ArrayList<Section>();
        }
        return sections;
    }
}
