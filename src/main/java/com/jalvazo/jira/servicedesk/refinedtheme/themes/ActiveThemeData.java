package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ActiveThemeData implements Serializable {
    @JsonProperty
    private String name;

    @JsonProperty
    private String url;

    public ActiveThemeData() {
        // Empty constructor to support Json Parsing
    }

    public ActiveThemeData(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
