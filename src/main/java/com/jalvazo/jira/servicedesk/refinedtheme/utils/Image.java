package com.jalvazo.jira.servicedesk.refinedtheme.utils;

import org.codehaus.jackson.annotate.JsonProperty;

public class Image {
    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private long size;

    @JsonProperty
    private int width;

    @JsonProperty
    private int height;

    @JsonProperty
    private String url;

    public Image() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
