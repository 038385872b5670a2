// Stand-in for the plug-ins framework (com.atlassian.plugin.web.Condition): only the members the plug-in implements.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Decides whether a web fragment is shown.
 */
public interface Condition {

    /**
     * Called once with the condition's parameters from the plug-in descriptor.
     */
    void init(Map<String, String> params) throws PluginParseException;

    /**
     * Whether to show the fragment in this context (e.g. "serviceDeskId", "issue").
     */
    boolean shouldDisplay(Map<String, Object> context);
}
