// Stand-in for the Universal Plugin Manager API (com.atlassian.upm.api.license.entity.PluginLicense): only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    /**
     * What is wrong with the license, or none if it is valid.
     */
    Option<LicenseError> getError();

    boolean isEvaluation();
}
