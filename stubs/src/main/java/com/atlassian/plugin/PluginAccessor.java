// Stand-in for the Atlassian Plugins API (com.atlassian.plugin.PluginAccessor): only the members the plug-in calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    /**
     * The installed plug-in with the given key, or null.
     *
     * @throws IllegalArgumentException if the key is null
     */
    Plugin getPlugin(String key);
}
