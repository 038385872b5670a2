// Stand-in for pocketknife (com.atlassian.pocketknife.api.commons.error.AnError): the error side of the Service Desk API's results.
package com.atlassian.pocketknife.api.commons.error;

/**
 * An error with a message and the HTTP status it maps to. The plug-in calls no member of it.
 */
public class AnError {
    private final String message;
    private final int httpStatusCode;

    public AnError(String message, int httpStatusCode) {
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return httpStatusCode + ": " + message;
    }
}
