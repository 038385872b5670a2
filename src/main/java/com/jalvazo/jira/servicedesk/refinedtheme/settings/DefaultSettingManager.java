/*
 * Keeps the Setting record behind a SettingService. Add, save and delete pass straight through,
 * while getSetting creates and stores a default record the first time nothing is stored, so
 * callers get the service's stored result rather than null.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.settings;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.SettingService;

public class DefaultSettingManager implements SettingManager {    

    private SettingService settingService;

    public DefaultSettingManager(SettingService settingService) {
        this.settingService = settingService;
    }

    @Override
    public Setting getSetting() {
        Setting theSetting = settingService.getSetting();
        // When nothing is stored yet, this persists a fresh all-default Setting and returns the
        // service's result in place of the local object.
        if (theSetting == null) {
            theSetting = new Setting();
            theSetting = settingService.addSetting(theSetting);
        }

        return theSetting;
    }

    @Override
    public Setting addSetting(Setting setting) {
        return settingService.addSetting(setting);
    }

    @Override
    public Setting saveSetting(Setting setting) {
        return settingService.saveSetting(setting);
    }

    @Override
    public Setting deleteSetting(int id) {
        return settingService.deleteSetting(id);
    }



}
