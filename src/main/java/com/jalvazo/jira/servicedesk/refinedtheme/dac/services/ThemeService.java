/*
 * Declares theme storage with a version history: themes are added and saved together with an
 * author name, and past versions can be listed from a start value, loaded by version number or
 * deleted.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeVersion;

import java.util.List;

import net.java.ao.schema.NotNull;

@Transactional
public interface ThemeService {
    @NotNull
    List<Theme> getThemes();
    Theme getTheme(int id);
    Theme getThemeWithServiceDeskId(int serviceDeskId);
    Theme addTheme(Theme theme, String author);
    Theme saveTheme(Theme theme, String author);
    /**
     * Deletion declares a plain Exception, so every caller must catch or rethrow it.
     */
    Theme deleteTheme(int id) throws Exception;
    List<ThemeVersion> getThemeVersions(int id, int start);
    Theme getThemeForVersion(int id, int versionNumber);
    ThemeVersion deleteThemeVersion(int id, int versionNumber);
}
