// Stand-in for pocketknife (com.atlassian.pocketknife.api.commons.error.AnError): the error side of the Service Desk API's results.
package com.atlassian.pocketknife.api.commons.error;

/**
 * An error with a message and the HTTP status it maps to. The plug-in calls no member of it.
 */
public class AnError {
    public AnError(String message, int httpStatusCode) {
    }
}
