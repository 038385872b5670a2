// Stand-in for the SAL API (com.atlassian.sal.api.net.Response): only the members the plug-in calls.
package com.atlassian.sal.api.net;

/**
 * The response to an outgoing HTTP request.
 */
public interface Response {

    String getResponseBodyAsString() throws ResponseException;
}
