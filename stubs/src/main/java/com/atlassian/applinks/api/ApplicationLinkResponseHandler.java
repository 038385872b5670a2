// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationLinkResponseHandler): only the members the plug-in calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/**
 * Turns the response of an application link request into a result.
 *
 * @param <R> the result type
 */
public interface ApplicationLinkResponseHandler<R> {

    /**
     * Called when the linked application asks for the user's credentials.
     */
    R credentialsRequired(Response response) throws ResponseException;

    /**
     * Called with any other response.
     */
    R handle(Response response) throws ResponseException;
}
