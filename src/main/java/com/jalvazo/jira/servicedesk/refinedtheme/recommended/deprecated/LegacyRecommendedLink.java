/*
 * Reads the older, deprecated form of a recommended link from JSON: desk id, title, description,
 * URL, window choice and match rules, with no id, click count or dates. Unknown properties are
 * skipped, so JSON in the newer form, which has those extra fields, still parses. Only the desk id
 * has a setter; the rest come from JSON.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.recommended.deprecated;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@Deprecated
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyRecommendedLink {
    @JsonProperty
    private int serviceDeskId;

    @JsonProperty
    private String title;

    @JsonProperty
    private String description;

    @JsonProperty
    private String url;

    @JsonProperty
    private boolean newWindow;

    @JsonProperty
    private List<Map<String, String>> matches;

    public LegacyRecommendedLink() {

    }

    public int getServiceDeskId() {
        return serviceDeskId;
    }

    public void setServiceDeskId(int serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    public List<Map<String, String>> getMatches() {
        return matches;
    }
}
