// Stand-in for Jira's API (com.atlassian.jira.util.JiraUrlCodec): only the members the plug-in calls.
package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class JiraUrlCodec {
    private JiraUrlCodec() {
    }

    /**
     * URL-encodes the value as UTF-8, with spaces as "%20" rather than "+", as Jira does.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder turns a literal '+' into "%2B", so every '+' left stands for a space
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }
}
