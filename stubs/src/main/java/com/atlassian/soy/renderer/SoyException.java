// Stand-in for the Soy renderer API (com.atlassian.soy.renderer.SoyException): a failed template rendering.
package com.atlassian.soy.renderer;

public class SoyException extends Exception {
    private static final long serialVersionUID = 1L;

    public SoyException(String message) {
        super(message);
    }

    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoyException(Throwable cause) {
        super(cause);
    }
}
