// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationLinkService): only the members the plug-in calls.
package com.atlassian.applinks.api;

public interface ApplicationLinkService {

    /**
     * The primary link of the given application type, or null if there is none.
     */
    ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type);

    /**
     * All links of the given application type (never null).
     */
    Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type);
}
