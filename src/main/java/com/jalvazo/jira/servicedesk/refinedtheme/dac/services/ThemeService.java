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
    Theme getThemeWithPortalId(int portalId);
    Theme addTheme(Theme theme, String themeFileName);
    Theme saveTheme(Theme theme, String themeFileName);
    Theme deleteTheme(int id) throws Exception;
    List<ThemeVersion> getThemeVersions(int id, int portalId);
    Theme getThemeForVersion(int versionId, int portalId);
    ThemeVersion deleteThemeVersion(int versionId, int portalId);
}
