/*
 * Contract for listing sites, finding one by id or key, saving, deleting and fetching the default
 * site.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.sites;

import java.util.List;

public interface SiteManager {
    List<Site> getSites();
    Site getSite(int siteId);
    Site getSite(String siteKey);
    Site saveSite(Site site);
    void deleteSite(Site site);
    Site getDefaultSite();
}
