/*
 * Holds the global theme settings as a bean that Jackson maps to and from JSON. The entity
 * constructor copies the stored values from a SettingEntity, and the no-arg constructor gives an
 * all-default instance that DefaultSettingManager persists when nothing is stored. Each
 * @JsonProperty field is read and written by Jackson directly, so the field names are the JSON
 * keys.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.settings;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SettingEntity;

import org.codehaus.jackson.annotate.JsonProperty;

public class Setting
{
	/**
	 * Matches the entity's ID, and is 0 on a no-arg instance until it is set.
	 */
	@JsonProperty
    private int id;

	@JsonProperty
    private boolean isThemingGloballyActivated;

	@JsonProperty
    private String logoName;

	@JsonProperty
    private boolean isBundledThemesLoaded;

	/**
	 * Neither constructor fills this field, so it stays false until setIsValidLicense is called.
	 */
	@JsonProperty
    private boolean isValidLicense;

	@JsonProperty
    private String helpCenterName;

	/**
	 * This flag and customCss are set independently, so CSS text may be present while the flag is
	 * false.
	 */
	@JsonProperty
    private boolean usingCustomCss;

	@JsonProperty
    private String customCss;

	/**
	 * Same pairing as above, here covering both customHtmlTop and customHtmlBottom.
	 */
	@JsonProperty
    private boolean usingCustomHtml;

	@JsonProperty
    private String customHtmlTop;

	@JsonProperty
    private String customHtmlBottom;

    /**
     * Copies each persisted field from the entity, which must not be null, and leaves
     * isValidLicense at false.
     */
    public Setting(SettingEntity settingEntity, ApplicationProperties applicationProperties) {
        this.id = settingEntity.getID();
		this.logoName = settingEntity.getLogoName();
		this.isBundledThemesLoaded = settingEntity.isBundledThemesLoaded();
        this.helpCenterName = settingEntity.getHelpCenterName();
        this.usingCustomCss = settingEntity.isUsingCustomCss();
        this.customCss = settingEntity.getCustomCss();
        this.usingCustomHtml = settingEntity.isUsingCustomHtml();
        this.customHtmlTop = settingEntity.getCustomHtmlTop();
		this.customHtmlBottom = settingEntity.getCustomHtmlBottom();
		this.isThemingGloballyActivated = settingEntity.isThemingGloballyActivated();
    }

    public Setting() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogoName() {
        return logoName;
    }

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

    /**
     * These getter names keep the field's is prefix (getIsBundledThemesLoaded) instead of the
     * bean-style isX form used by isUsingCustomCss below.
     */
    public boolean getIsBundledThemesLoaded(){
        return isBundledThemesLoaded;
    }

    public void setIsBundledThemesLoaded(boolean isThemeLoaded){
        this.isBundledThemesLoaded = isThemeLoaded;
    }

    public boolean getIsValidLicense() {
        return isValidLicense;
    }

    public void setIsValidLicense(boolean isValidLicense) {
        this.isValidLicense = isValidLicense;
    }

    public String getHelpCenterName() {
        return helpCenterName;
    }

    public void setHelpCenterName(String helpCenterName) {
        this.helpCenterName = helpCenterName;
    }

    public boolean isUsingCustomCss() {
        return usingCustomCss;
    }

    public void setUsingCustomCss(boolean usingCustomCss) {
        this.usingCustomCss = usingCustomCss;
    }

    public String getCustomCss() {
        return customCss;
    }

    public void setCustomCss(String customCss) {
        this.customCss = customCss;
    }

    public boolean isUsingCustomHtml() {
        return usingCustomHtml;
    }

    public void setUsingCustomHtml(boolean usingCustomHtml) {
        this.usingCustomHtml = usingCustomHtml;
    }

    public String getCustomHtmlTop() {
        return customHtmlTop;
    }

    public void setCustomHtmlTop(String customHtmlTop) {
        this.customHtmlTop = customHtmlTop;
    }

    public String getCustomHtmlBottom() {
        return customHtmlBottom;
    }

    public void setCustomHtmlBottom(String customHtmlBottom) {
        this.customHtmlBottom = customHtmlBottom;
    }
    
    public boolean getIsThemingGloballyActivated() {
        return isThemingGloballyActivated;
    }

    public void setIsThemingGloballyActivated(boolean isThemingGloballyActivated) {
        this.isThemingGloballyActivated = isThemingGloballyActivated;
    }
}
