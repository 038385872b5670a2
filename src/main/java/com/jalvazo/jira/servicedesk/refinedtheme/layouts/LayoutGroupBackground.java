/*
 * JSON-mapped bean holding a single transparency flag, read and written through its annotated
 * field or its accessors.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts;

import org.codehaus.jackson.annotate.JsonProperty;

public class LayoutGroupBackground {
    @JsonProperty
    private boolean transparent;

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
}
