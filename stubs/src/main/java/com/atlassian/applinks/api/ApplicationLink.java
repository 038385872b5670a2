// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationLink): only the members the plug-in calls.
package com.atlassian.applinks.api;

import java.net.URI;

/**
 * A link from this Jira to another application.
 */
public interface ApplicationLink {

    ApplicationId getId();

    String getName();

    /**
     * The URL users see the linked application at.
     */
    URI getDisplayUrl();

    /**
     * A factory for requests to the linked application made on behalf of the current user.
     */
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
