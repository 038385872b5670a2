// Stand-in for the Atlassian Plugins API (com.atlassian.plugin.PluginInformation): only the members the plug-in calls.
package com.atlassian.plugin;

public interface PluginInformation {
    String getVersion();
}
