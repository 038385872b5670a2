/*
 * Stores themes and their version history through Active Objects. Each theme row keeps a latest
 * version number, and every add or save writes a new version row numbered one above it. That row
 * holds the features as JSON plus date, author and comment. Reads pair the theme row with its
 * latest version or a chosen one. Deletion is refused while any portal, site or category still
 * points at the theme, and it removes all the theme's versions before the theme itself.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.PortalEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Feature;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeVersion;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class ActiveThemeService extends AbstractService implements ThemeService {

    public ActiveThemeService(ActiveObjects ao, ApplicationProperties applicationProperties) {
        super(ao, applicationProperties);
    }

    /**
     * Numbers the new version from the theme row, not from the incoming Theme, and then moves the
     * row's latest version number up to it. The setVersionNumber call after filling is needed
     * because the fill copies the Theme's own, older number. Example: latest 3 gives version row 4
     * and latest becomes 4. Neither entity is saved here; callers save both.
     */
    private ThemeVersionEntity addThemeVersionEntity(Theme theme, ThemeEntity themeEntity, String author) {
        int newVersionNumber = themeEntity.getLatestVersionNumber() + 1;
        ThemeVersionEntity themeVersionEntity = ao.create(ThemeVersionEntity.class, new DBParam("VERSION_NUMBER", newVersionNumber));
        fillThemeVersionEntity(theme, themeEntity, themeVersionEntity, author);
        themeVersionEntity.setVersionNumber(newVersionNumber);
        themeEntity.setLatestVersionNumber(themeVersionEntity.getVersionNumber());
        return themeVersionEntity;
    }

    /**
     * Overwrites the latest version number with the Theme's. addTheme and saveTheme set that to
     * the current value first, so the number stays the same until addThemeVersionEntity raises it.
     */
    private void fillThemeEntity(Theme theme, ThemeEntity targetThemeEntity) {
        targetThemeEntity.setName(theme.getName());
        targetThemeEntity.setIcon(theme.getIcon());
        targetThemeEntity.setLatestVersionNumber(theme.getVersionNumber());
        targetThemeEntity.setSystemType(theme.getSystemType());
    }

    /**
     * Stamps the version with the current time; the caller replaces the version number set here.
     */
    private void fillThemeVersionEntity(Theme theme, ThemeEntity themeEntity, ThemeVersionEntity targetThemeVersionEntity, String author) {
        targetThemeVersionEntity.setThemeId(theme.getId());
        targetThemeVersionEntity.setThemeEntity(themeEntity);
        targetThemeVersionEntity.setFeatures(convertFeaturesToString(theme.getFeatures()));
        targetThemeVersionEntity.setDate(new Date(System.currentTimeMillis()));
        targetThemeVersionEntity.setVersionNumber(theme.getVersionNumber());
        targetThemeVersionEntity.setAuthor(author);
        targetThemeVersionEntity.setComment(theme.getComment());
    }

    private Theme convertToTheme(ThemeEntity themeEntity, ThemeVersionEntity themeVersionEntity) {
        return new Theme(themeEntity, themeVersionEntity, applicationProperties);
    }

    /**
     * Builds a Theme with no version row, as used when a theme is reached through a portal.
     */
    private Theme convertToTheme(ThemeEntity themeEntity) {
        return new Theme(themeEntity, null, applicationProperties);
    }

    private ThemeVersion convertToThemeVersion(ThemeVersionEntity themeVersionEntity) {
        return new ThemeVersion(themeVersionEntity, applicationProperties);
    }

    /**
     * Serialises the feature list with the shared object mapper. On a write error the trace is
     * printed and an empty string is stored as the features.
     */
    private String convertFeaturesToString(List<Feature> features) {
        try {
            return objectMapper.writeValueAsString(features);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private ThemeVersion deleteThemeVersion(ThemeVersionEntity themeVersionEntity) {
        ThemeVersion themeVersion = convertToThemeVersion(themeVersionEntity);
        ao.delete(themeVersionEntity);
        return themeVersion;
    }

    public List<Theme> getThemes() {
        final ArrayList<Theme> themes = new ArrayList<>();
        // Streams every theme row and looks up each one's latest version, so each theme costs one
        // further query.
        ao.stream(ThemeEntity.class, new EntityStreamCallback<ThemeEntity, Integer>() {
            public void onRowRead(ThemeEntity themeEntity) {
                themes.add(convertToTheme(themeEntity, getThemeVersionEntity(themeEntity.getID(), themeEntity.getLatestVersionNumber())));
            }
        });
        return themes;
    }

    public Theme getTheme(int id) {
        ThemeEntity themeEntity = getThemeEntity(id);
        if (themeEntity != null) {
            ThemeVersionEntity themeVersionEntity = getThemeVersionEntity(themeEntity.getID(), themeEntity.getLatestVersionNumber());
            return convertToTheme(themeEntity, themeVersionEntity);
        }
        return null;
    }

    /**
     * Finds the first portal for the service desk and returns its theme without version data.
     * Returns null when the portal or its theme is missing.
     */
    public Theme getThemeWithServiceDeskId(int serviceDeskId) {
        PortalEntity[] portalEntities = ao.find(PortalEntity.class, Query.select().where("SERVICE_DESK_ID = ?", serviceDeskId));
        Entity portalEntity = returnFirst(portalEntities);
        if (portalEntity != null) {
            ThemeEntity themeEntity = ((PortalEntity) portalEntity).getThemeEntity();
            return themeEntity != null ? convertToTheme(themeEntity) : null;
        }
        return null;
    }

    /**
     * Any exception is printed and turned into a null result.
     */
    public Theme addTheme(Theme theme, String author) {
        try {
            // The row starts at latest version 0 with the given system type. The Theme then takes
            // the new ID and version 0, so the first version row written is number 1.
            ThemeEntity themeEntity = ao.create(ThemeEntity.class, new DBParam("LATEST_VERSION_NUMBER", 0),  new DBParam("SYSTEM_TYPE", theme.getSystemType()));
            theme.setId(themeEntity.getID());
            theme.setVersionNumber(0);
            fillThemeEntity(theme, themeEntity);
            ThemeVersionEntity themeVersionEntity = addThemeVersionEntity(theme, themeEntity, author);
            themeEntity.save();
            themeVersionEntity.save();
            return convertToTheme(themeEntity, themeVersionEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The system type is taken from the stored row, so a save never changes it. The incoming
     * version number is replaced by the stored latest, and a new version row is appended rather
     * than editing the latest one. Returns null for an unknown ID.
     */
    public Theme saveTheme(Theme theme, String author) {
        ThemeEntity themeEntity = getThemeEntity(theme.getId());
        if (themeEntity != null) {
            theme.setVersionNumber(themeEntity.getLatestVersionNumber());
            theme.setSystemType(themeEntity.getSystemType());
            fillThemeEntity(theme, themeEntity);
            ThemeVersionEntity themeVersionEntity = addThemeVersionEntity(theme, themeEntity, author);
            themeVersionEntity.save();
            themeEntity.save();
            return convertToTheme(themeEntity, themeVersionEntity);
        }
        return null;
    }

    /**
     * Returns null for an unknown ID and throws UniqueConstraintException while the theme is still
     * referenced.
     */
    public Theme deleteTheme(int id) throws Exception {
        ThemeEntity themeEntity = getThemeEntity(id);
        if (themeEntity != null) {
            ThemeVersionEntity versionEntity = getThemeVersionEntity(id, themeEntity.getLatestVersionNumber());
            Theme theme = convertToTheme(themeEntity, versionEntity);
            try {
                // Only a theme with no portal, site or category references is deleted. Its version
                // rows go first, then the theme row.
                if (themeEntity.getPortalEntities().length < 1 && themeEntity.getSiteEntities().length < 1 && themeEntity.getCategoryEntities().length < 1) {
                    ThemeVersionEntity[] themeVersionEntities = themeEntity.getThemeVersionEntities();
                    if (themeVersionEntities != null) ao.delete(themeVersionEntities);
                    ao.delete(themeEntity);
                    return theme;
                }
            } catch (Exception e) {
                // An Active Objects SQL error, recognised by its message prefix, becomes a
                // UniqueConstraintException; any other error is wrapped in a plain Exception.
                if (e.getMessage() != null && e.getMessage().startsWith("There was a SQL exception thrown by the Active Objects library:")) {
                    e.printStackTrace();
                    throw new UniqueConstraintException("Can't delete a Theme that's in use - IF THIS ERROR GET'S THROWN BECAUSE OF A CONSTRAINT VIOLATION, MAKE SURE TO INCLUDE AN EXCEPTION FOR IT ITS SERVICE");
                } else {
                    throw new Exception(e);
                }
            }
            // Reached only when one of the reference checks found a linked row.
            throw new UniqueConstraintException("The Theme has a related SettingEntity or PortalEntities that prohibits deletion");
        }
        return null;
    }

    /**
     * Returns one page of at most 20 versions, newest first, after skipping start rows. Only ID,
     * version number, date, author and comment are fetched. Example: start 20 returns the 21st to
     * 40th newest versions.
     */
    public List<ThemeVersion> getThemeVersions(int id, int start) {
        final ArrayList<ThemeVersion> themeVersions = new ArrayList<>();
        ao.stream(ThemeVersionEntity.class, Query.select("ID, VERSION_NUMBER, DATE, AUTHOR, COMMENT").where("THEME_ENTITY_ID = ?", id).order("VERSION_NUMBER DESC").limit(20).offset(start), new EntityStreamCallback<ThemeVersionEntity, Integer>() {
            public void onRowRead(ThemeVersionEntity themeVersionEntity) {
                themeVersions.add(convertToThemeVersion(themeVersionEntity));
            }
        });
        return themeVersions;
    }

    /**
     * Both the version row and the theme row must exist, or null is returned.
     */
    public Theme getThemeForVersion(int id, int versionNumber) {
        ThemeVersionEntity themeVersionEntity = getThemeVersionEntity(id, versionNumber);
        ThemeEntity themeEntity = getThemeEntity(id);
        if (themeVersionEntity != null && themeEntity != null) {
            return convertToTheme(themeEntity, themeVersionEntity);
        }
        return null;
    }

    /**
     * The private overload converts before deleting, so the returned ThemeVersion reflects the
     * removed row. The theme's latest version number is not changed here.
     */
    public ThemeVersion deleteThemeVersion(int id, int versionNumber) {
        ThemeVersionEntity themeVersionEntity = getThemeVersionEntity(id, versionNumber);
        if (themeVersionEntity != null) {
            return deleteThemeVersion(themeVersionEntity);
        }
        return null;
    }

}
