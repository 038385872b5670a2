// Stand-in for the ActiveObjects plug-in's API (com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask): only the members the plug-in calls.
package com.atlassian.activeobjects.external;

/**
 * An upgrade task the host runs, in order of model version, when the stored model version is older.
 */
public interface ActiveObjectsUpgradeTask {

    /**
     * The model version the data is at once this task has run.
     */
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
