// Stand-in for the plug-ins framework (com.atlassian.plugin.PluginParseException): thrown when a module's configuration is invalid.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
