/*
 * Deprecated holder for the legacy link list of one service desk; id, serviceDeskId and links are
 * all public and marked for Jackson serialization.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.recommended.deprecated;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@Deprecated
public class RecommendedLinks {
    @JsonProperty
    public int id;

    @JsonProperty
    public int serviceDeskId;

    @JsonProperty
    public List<LegacyRecommendedLink> links;

    public RecommendedLinks() {

    }

    /**
     * Sets only the desk id, through its setter; id stays 0 and links stays null until set.
     */
    public RecommendedLinks(int serviceDeskId) {
        setServiceDeskId(serviceDeskId);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<LegacyRecommendedLink> getLinks() {
        return links;
    }

    public void setLinks(List<LegacyRecommendedLink> links) {
        this.links = links;
    }

    public int getServiceDeskId() {
        return serviceDeskId;
    }

    public void setServiceDeskId(int serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
    }
}
