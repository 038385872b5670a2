/*
 * Contract for reading, adding, saving and deleting Setting records, where getSetting takes no
 * key.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.settings;

public interface SettingManager {
    public Setting getSetting();
    public Setting addSetting(Setting setting);
    public Setting saveSetting(Setting setting);
    public Setting deleteSetting(int id);
}
