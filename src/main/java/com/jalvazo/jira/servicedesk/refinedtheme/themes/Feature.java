/*
 * Holds a list of options read from JSON by Jackson, which skips unknown properties.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature implements Serializable {
    @JsonProperty
    private List<Option> options;

    public Feature() {
        // Empty constructor to support Json Parsing
    }

    /**
     * When the JSON had no options, each call returns a fresh empty list that is not kept, so
     * items added to it are lost.
     */
    @NotNull
    public List<Option> getOptions() {
        if (this.options == null) {
            return new ArrayList<Option>();
        }
        return options;
    }
}
