/*
 * Pairs an id with a value of any JSON type, which Jackson fills as a string, number, boolean, map
 * or list. Unknown properties are skipped, and both fields are read-only after parsing.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tnt implements Serializable {
    @JsonProperty
    private String id;

    @JsonProperty
    private Object value;

    public Tnt() {
        // Empty constructor to support Json Parsing
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
