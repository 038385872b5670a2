// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationLinkRequest): only the members the plug-in calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest {

    /**
     * Sends the request and hands the response to the handler: to credentialsRequired(...) if the linked
     * application asks for authorisation, else to handle(...).
     *
     * @return what the handler returned
     * @throws ResponseException if the request fails or the handler throws it
     */
    <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException;
}
