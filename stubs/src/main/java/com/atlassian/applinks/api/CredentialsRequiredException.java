// Stand-in for the application links API (com.atlassian.applinks.api.CredentialsRequiredException): thrown when the user must authorise a link first.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    private static final long serialVersionUID = 1L;
}
