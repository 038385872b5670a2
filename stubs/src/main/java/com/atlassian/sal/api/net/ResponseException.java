// Stand-in for the SAL API (com.atlassian.sal.api.net.ResponseException): a failed outgoing HTTP request.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
