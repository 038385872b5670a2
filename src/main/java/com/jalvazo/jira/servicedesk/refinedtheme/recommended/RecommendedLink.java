/*
 * Holds one recommended link for a service desk: its text, target URL, window choice, click count,
 * dates and match rules. Jackson moves it to and from JSON through the annotated fields. Every
 * field has a getter and a setter except created, which Java code can only set but which still
 * goes out in JSON.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.recommended;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class RecommendedLink {
    @JsonProperty
    private int id;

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

    /**
     * A plain count that nothing here adds to, so setClicks replaces whatever value was there.
     */
    @JsonProperty
    private int clicks;

    @JsonProperty
    private Date created;

    @JsonProperty
    private Date lastClicked;

    /**
     * Each entry is a map of string pairs whose keys this class does not define, and getMatches
     * returns the stored list itself.
     */
    @JsonProperty
    private List<Map<String, String>> matches;

    /**
     * Leaves the numbers at 0, newWindow false and the other fields null until Jackson or the
     * setters fill them.
     */
    public RecommendedLink() {
        // Empty constructor to support Json Parsing
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    public void setNewWindow(boolean newWindow) {
        this.newWindow = newWindow;
    }

    public int getClicks() {
        return clicks;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastClicked() {
        return lastClicked;
    }

    public void setLastClicked(Date lastClicked) {
        this.lastClicked = lastClicked;
    }

    public List<Map<String, String>> getMatches() {
        return matches;
    }

    public void setMatches(List<Map<String, String>> matches) {
        this.matches = matches;
    }
}
