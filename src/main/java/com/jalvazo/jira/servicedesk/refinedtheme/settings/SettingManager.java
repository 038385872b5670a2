package com.jalvazo.jira.servicedesk.refinedtheme.settings;

public interface SettingManager {
    public Setting getSetting();
    public Setting addSetting(Setting Setting);
    public Setting saveSetting(Setting Setting);
    public Setting deleteSetting(int ID);
}
