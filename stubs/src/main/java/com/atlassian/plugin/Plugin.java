// Stand-in for the Atlassian Plugins API (com.atlassian.plugin.Plugin): only the members the plug-in calls.
package com.atlassian.plugin;

public interface Plugin {
    PluginInformation getPluginInformation();
}
