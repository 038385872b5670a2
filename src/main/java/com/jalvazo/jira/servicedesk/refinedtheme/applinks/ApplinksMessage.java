/*
 * Holds one message with an id, a name, a type and a text. Code fills it through setters, and
 * Jackson writes it to JSON from the annotated fields, because the class has no getters. The four
 * constants name kinds of message, but setType stores any string, including ones outside them.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.applinks;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApplinksMessage {
    public static final String NOT_CONFIGURED_MESSAGE_TYPE = "not-configured";
    public static final String PERMISSION_MESSAGE_TYPE = "permission";
    public static final String CREDENTIALS_MESSAGE_TYPE = "credentials";
    public static final String EXCEPTION_MESSAGE_TYPE = "exception";

    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private String type;

    @JsonProperty
    private String message;

    public ApplinksMessage() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
