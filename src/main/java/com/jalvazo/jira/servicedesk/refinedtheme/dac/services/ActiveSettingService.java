/*
 * Stores the one global setting row through Active Objects and converts it to and from the Setting
 * model. Lookups either take the first row that find returns or match a given ID. addSetting
 * creates the row only when none exists, and saveSetting copies each editable field onto an
 * existing row. When a save clears the logo, saveSetting also removes the stored logo image, and
 * deleteSetting returns a snapshot of the removed row.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SettingEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.FileUploadManager;

import java.io.IOException;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

public class ActiveSettingService extends AbstractService implements SettingService {
    /**
     * Used only to remove the stored logo image when a save clears the logo name.
     */
    private FileUploadManager fileUploadManager;

    public ActiveSettingService(ActiveObjects ao, ApplicationProperties applicationProperties, FileUploadManager fileUploadManager) {
        super(ao, applicationProperties);
        this.fileUploadManager = fileUploadManager;
    }

    /**
     * Has no filter, so it acts as the lookup for the one global row, and addSetting uses it to
     * decide whether a row already exists.
     */
    private SettingEntity getSettingEntity() {
        SettingEntity[] settingEntities = ao.find(SettingEntity.class);
        return (SettingEntity) returnFirst(settingEntities);
    }

    private SettingEntity getSettingEntity(int id) {
        SettingEntity[] settingEntities = ao.find(SettingEntity.class, Query.select().where("ID = ?", id));
        return (SettingEntity) returnFirst(settingEntities);
    }

    private Setting convertToSetting(SettingEntity settingEntity) {
        return new Setting(settingEntity, applicationProperties);
    }

    public Setting getSetting() {
        SettingEntity settingEntity = getSettingEntity();
        if (settingEntity != null) {
            return convertToSetting(settingEntity);
        }
        return null;
    }

    /**
     * Keeps at most one setting row: if any row exists, nothing is created and null is returned.
     * The activation flag is passed to the create call itself, and the bundled-themes flag is set
     * and saved afterwards.
     */
    public Setting addSetting(Setting setting) {
        if (getSettingEntity() == null) {
            SettingEntity newSettingEntity = ao.create(SettingEntity.class, new DBParam("THEMING_GLOBALLY_ACTIVATED", setting.getIsThemingGloballyActivated()));
            newSettingEntity.setBundledThemesLoaded(setting.getIsBundledThemesLoaded());
            newSettingEntity.save();
            return convertToSetting(newSettingEntity);
        }
        return null;
    }

    public Setting saveSetting(Setting setting) {
        // Looks up by the incoming setting's ID, so a setting with no stored row yields null
        // rather than a new row.
        SettingEntity settingEntity = getSettingEntity(setting.getId());
        if (settingEntity != null) {
            settingEntity.setBundledThemesLoaded(setting.getIsBundledThemesLoaded());

            // remove unused logo
            if (StringUtils.isBlank(setting.getLogoName()) && !StringUtils.isBlank(settingEntity.getLogoName())) {
                // Runs only when the new logo name is blank and the stored one is not, for example
                // stored "a.png" and new "". It must come before the logo name is overwritten
                // below, because the stored name builds the path. A failed delete is printed and
                // the save still goes on.
                try {
                    this.fileUploadManager.deleteImage("/refinedtheme-jsd/global/logo/images/" + settingEntity.getLogoName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            settingEntity.setThemingGloballyActivated(setting.getIsThemingGloballyActivated());
            settingEntity.setLogoName(setting.getLogoName());
            settingEntity.setHelpCenterName(setting.getHelpCenterName());
            settingEntity.setUsingCustomCss(setting.isUsingCustomCss());
            settingEntity.setCustomCss(setting.getCustomCss());
            settingEntity.setUsingCustomHtml(setting.isUsingCustomHtml());
            settingEntity.setCustomHtmlTop(setting.getCustomHtmlTop());
            settingEntity.setCustomHtmlBottom(setting.getCustomHtmlBottom());
            settingEntity.save();
            return convertToSetting(settingEntity);
        }
        return null;
    }

    /**
     * The Setting is built before the delete, so the returned copy still holds the removed row's
     * values.
     */
    public Setting deleteSetting(int id) {
        SettingEntity settingEntity = getSettingEntity(id);
        if (settingEntity != null) {
            Setting setting = convertToSetting(settingEntity);
            ao.delete(settingEntity);
            return setting;
        }
        return null;
    }
}
