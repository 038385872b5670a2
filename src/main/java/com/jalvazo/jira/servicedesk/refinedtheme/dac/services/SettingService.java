/*
 * Declares read, add, save and delete operations for settings; getSetting takes no argument and
 * returns a single Setting.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;

@Transactional
public interface SettingService {
    Setting getSetting();
    Setting addSetting(Setting setting);
    Setting saveSetting(Setting setting);
    Setting deleteSetting(int id);
}
