/*
 * Declares site lookups by id, key, user, theme or default flag, plus save and delete; the version
 * 2 upgrade task saves the migrated global default site through it.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;

import java.util.List;

@Transactional
public interface SiteService {
    List<Site> getSites();
    List<Site> getSitesForUser(ApplicationUser user);
    Site getSite(int id);
    Site getSite(String key);
    Site getDefaultSite();
    Site saveSite(Site site);
    Site deleteSite(Site site);
    List<Site> getSitesForTheme(int themeId);
}
