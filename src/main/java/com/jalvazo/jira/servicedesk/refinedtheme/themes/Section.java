/*
 * Holds one section of theme data, mapped to and from JSON by Jackson: an id, a selector, a hash
 * and a list of Tnt entries that can be looked up by id.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

/**
 * Unknown JSON properties are skipped, so data carrying extra fields still parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Section implements Serializable {
    @JsonProperty
    private String id;
    @JsonProperty
    private String selector;
    @JsonProperty
    private String hash;
    @JsonProperty
    private List<Tnt> tnts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelector() {
        return this.selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Never returns null; a missing list yields a new empty list that is not stored, so adding to
     * it leaves the section unchanged.
     */
    @NotNull
    public List<Tnt> getTnts() {
        if (this.tnts == null) {
            return new ArrayList<Tnt>();
        }
        return tnts;
    }

    public void setTnts(List<Tnt> tnts) {
        this.tnts = tnts;
    }

    /**
     * Scans every entry without stopping, so when ids repeat the last match wins. Returns null
     * when the list is unset, the name is null or nothing matches.
     */
    public Tnt getTnt(String name) {
        if (this.tnts != null && name != null) {
            Tnt returnTnt = null;
            for (Tnt treatment : getTnts()) {
                if (treatment.getId().equals(name)) {
                    returnTnt = treatment;
                }
            }
            return returnTnt;
        } else {
            return null;
        }

    }

}
