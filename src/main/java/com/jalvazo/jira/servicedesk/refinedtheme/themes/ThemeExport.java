/*
 * Jackson-serializable bean holding a single path string, exposed through its getter and setter.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ThemeExport implements Serializable {
    @JsonProperty
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
