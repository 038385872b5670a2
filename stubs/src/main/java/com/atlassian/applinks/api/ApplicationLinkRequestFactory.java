// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationLinkRequestFactory): only the members the plug-in calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

public interface ApplicationLinkRequestFactory {

    /**
     * Creates a request to the linked application.
     *
     * @param methodType the HTTP method
     * @param url a URL relative to the linked application's base URL (e.g. "/rest/api/content/search?cql=..."), or absolute
     * @throws CredentialsRequiredException if the current user must first authorise this Jira on the linked application
     */
    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;
}
