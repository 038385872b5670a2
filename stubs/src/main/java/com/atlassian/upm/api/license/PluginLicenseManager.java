// Stand-in for the Universal Plugin Manager API (com.atlassian.upm.api.license.PluginLicenseManager): only the members the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    /**
     * The plug-in's license, or none if it has none.
     */
    Option<PluginLicense> getLicense();
}
