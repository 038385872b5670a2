// Stand-in for the SAL API (com.atlassian.sal.api.message.I18nResolver): only the members the plug-in calls.
package com.atlassian.sal.api.message;

public interface I18nResolver {

    /**
     * The translated text for the key, or the key itself if it has no translation.
     */
    String getText(String key);
}
