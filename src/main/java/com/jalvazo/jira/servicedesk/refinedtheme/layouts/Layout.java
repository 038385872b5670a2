/*
 * Serializable layout model that Jackson reads and writes through its annotated fields. The entity
 * constructor copies the id, the default flag and the latest version number from a LayoutEntity.
 * It fills the groups from one version entity: the one passed in or, if that is null, the entity's
 * version whose number equals the latest version number. Groups are kept on the version as a JSON
 * string and parsed with Jackson. If no version is found, its string is null or parsing fails,
 * groups stay null. The no-argument constructor lets an empty instance be created and filled
 * through the setters.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutVersionEntity;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;

public class Layout implements Serializable {

    @JsonProperty
    protected int id;

    @JsonProperty
    protected boolean defaultBoard;

    @JsonProperty
    protected List<LayoutGroup> groups;

    /**
     * Always taken from the LayoutEntity, so it can differ from the number of the version whose
     * groups were loaded.
     */
    @JsonProperty
    protected int latestVersionNumber;

    public Layout(final LayoutEntity layoutEntity, LayoutVersionEntity layoutVersionEntity) {
        this.id = layoutEntity.getID();
        this.defaultBoard = layoutEntity.isDefaultBoard();

        // Passing a specific version entity builds the layout as of that version; passing null
        // asks for the latest, which may itself turn out null.
        if(layoutVersionEntity == null) {
            layoutVersionEntity = getLatestLayoutVersion(layoutEntity);
        }

        if(layoutVersionEntity != null) {
            String groups = layoutVersionEntity.getGroups();
            if(groups != null) {
                this.groups = convertStringToGroups(groups);
            }
        }

        this.latestVersionNumber = layoutEntity.getLatestVersionNumber();
    }

    /**
     * Scans the version array for the entry whose number equals the latest version number, e.g.
     * versions 1, 2, 3 with latest 3 returns the third. Iterables.find throws
     * NoSuchElementException when none matches, which becomes null. A null array is reported by
     * printing the stack trace of a newly built exception rather than by throwing.
     */
    private LayoutVersionEntity getLatestLayoutVersion(final LayoutEntity layoutEntity) {

        LayoutVersionEntity[] layoutVersionEntities = layoutEntity.getLayoutVersionEntities();
        if(layoutVersionEntities != null) {
            try {
                final int latestVersion = layoutEntity.getLatestVersionNumber();
                return Iterables.find(Arrays.asList(layoutVersionEntities), new Predicate<LayoutVersionEntity>() {
                    @Override
                    public boolean apply(LayoutVersionEntity input) {
                        return input.getVersionNumber() == latestVersion;
                    }
                });
            } catch (NoSuchElementException e) {
                return null;
            }
        } else {
            Exception exception = new Exception("Layout with ID " + layoutEntity.getID()
                    + " has no related LayoutVersionEntities!");
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a JSON array into LayoutGroup objects; malformed JSON prints the stack trace and
     * yields null, whereas LayoutVersion's parser falls back to an empty list.
     */
    @Nullable
    private List<LayoutGroup> convertStringToGroups(@NotNull String groups) {

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(groups, new TypeReference<List<LayoutGroup>>(){});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Layout() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDefaultBoard() {
        return defaultBoard;
    }

    public void setDefaultBoard(boolean defaultBoard) {
        this.defaultBoard = defaultBoard;
    }

    public List<LayoutGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<LayoutGroup> groups) {
        this.groups = groups;
    }

    public int getLatestVersionNumber() {
        return latestVersionNumber;
    }

    public void setLatestVersionNumber(int latestVersionNumber) {
        this.latestVersionNumber = latestVersionNumber;
    }
}
