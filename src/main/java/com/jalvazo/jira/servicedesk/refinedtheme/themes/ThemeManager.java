/*
 * Declares the theme service used by the actions: listing and fetching themes, including by
 * service desk, and adding, saving, copying and deleting them. It also covers browsing and
 * removing versions, rendering CSS, managing images, and importing or exporting themes.
 * UploadThemeAction treats a null result from importTheme as failure.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.soy.renderer.SoyException;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.Image;

import java.io.IOException;
import java.util.List;

public interface ThemeManager {
    /**
     * Values for a theme's systemType; Theme copies systemType from the stored entity without
     * checking it against these.
     */
    public static final String SYSTEMTYPE_BUNDLED = "bundled";
    public static final String SYSTEMTYPE_USER_CREATED = "user-created";

    public List<Theme> getThemes();

    public Theme getTheme(int id, boolean forRendering);

    public Theme getThemeWithServiceDeskId(int serviceDeskId);

    public Theme addTheme(Theme theme, ApplicationUser loggedInUser) throws IOException, SoyException;

    public Theme saveTheme(Theme theme, ApplicationUser user) throws IOException, SoyException;

    public Theme deleteTheme(int id) throws Exception;

    public List<ThemeVersion> getThemeVersions(int id, int offset);

    public Theme getThemeForVersion(int id, int version);

    public ThemeVersion deleteThemeVersion(int id, int version);

    public String getThemeCss(Theme theme) throws SoyException;

    public Image getThemeImage(int id, String imageName);

    public List<Image> getThemeImages(int id);

    public Image deleteThemeImage(int id, String imageName) throws IOException;

    public Theme importTheme() throws IllegalArgumentException, IOException, SoyException;

    public String exportTheme(int id) throws IOException;

    public Theme fetchAndImportTheme(int id) throws IllegalArgumentException, IOException, SoyException;

    public Theme copyTheme(int id, ApplicationUser user) throws IOException, SoyException;
}
