/*
 * Serializable, JSON-mapped snapshot of one saved version of a layout, holding its metadata and
 * its parsed groups. The entity constructor copies each value from a LayoutVersionEntity and
 * parses the entity's JSON groups string with Jackson. The no-argument constructor and the setters
 * allow an instance to be built or deserialized field by field.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutVersionEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class LayoutVersion implements Serializable {

    @JsonProperty
    protected int id;

    /**
     * The field is named version but is exposed through getVersionNumber and setVersionNumber.
     */
    @JsonProperty
    protected int version;

    @JsonProperty
    protected int layoutId;

    @JsonProperty
    protected Date date;

    @JsonProperty
    protected String author;

    @JsonProperty
    protected List<LayoutGroup> groups;

    public LayoutVersion(LayoutVersionEntity layoutVersionEntity) {
        this.id = layoutVersionEntity.getID();
        this.version = layoutVersionEntity.getVersionNumber();
        this.layoutId = layoutVersionEntity.getLayoutId();
        this.date = layoutVersionEntity.getDate();
        this.author = layoutVersionEntity.getAuthor();
        // Parsed eagerly, so a bad groups string is reported while the version is being built, not
        // later when it is read.
        this.groups = convertStringToGroups(layoutVersionEntity.getGroups());
    }

    public LayoutVersion() {}

    /**
     * Any exception, from malformed JSON or from a null string, prints the stack trace and returns
     * a new empty list instead of null. Layout's parser does not do this: it returns null on
     * failure.
     */
    private List<LayoutGroup> convertStringToGroups(String groups) {
        List<LayoutGroup> groupList = new ArrayList<>();

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(groups, new TypeReference<List<LayoutGroup>>(){});
        } catch (Exception e) {
            e.printStackTrace();
            return groupList;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVersionNumber() {
        return version;
    }

    public void setVersionNumber(int version) {
        this.version = version;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<LayoutGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<LayoutGroup> groups) {
        this.groups = groups;
    }
}
