// Stand-in host (not Atlassian code): Jira's plug-in accessor, which knows the one plug-in the host loads.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

public class HostPluginAccessor implements PluginAccessor {
    private final String pluginKey;
    private final Plugin plugin;

    public HostPluginAccessor(String pluginKey, String version) {
        this.pluginKey = pluginKey;
        this.plugin = new HostPlugin(version);
    }

    @Override
    public Plugin getPlugin(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // Only the plug-in key given to the constructor resolves, and every other key gives null,
        // while Jira answers for each plug-in it has installed.
        return key.equals(pluginKey) ? plugin : null;
    }

    /** The loaded plug-in. */
    static class HostPlugin implements Plugin, PluginInformation {
        private final String version;

        HostPlugin(String version) {
            this.version = version;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return this;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }
}
