/*
 * Upgrades the Active Objects model to version 2 by turning the old settings record into one
 * default site keyed global, plus a SITE structure entry pointing at it. upgrade migrates the
 * setting, site, structure, theme and layout tables, rebuilds the services over the upgrade's
 * ActiveObjects instance, then runs the migration. Only the first setting row is read; with no
 * rows the site keeps the translated default name and the logged-in-users permission.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SettingEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SiteEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.StructureEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ActivePermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ActiveSiteService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ActiveStructureService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.SiteService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.StructureService;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;

import org.apache.log4j.Logger;

public class AOUpgradeTask02 implements ActiveObjectsUpgradeTask {
    private static final Logger LOG = Logger.getLogger(AOUpgradeTask02.class);
    private SiteService siteService;
    private StructureService structureService;
    private ApplicationProperties applicationProperties;
    private I18nResolver i18nResolver;
    private PermissionService permissionService;

    public AOUpgradeTask02(SiteService siteService, StructureService structureService, PermissionService permissionService, ApplicationProperties applicationProperties, I18nResolver i18nResolver) {
        this.siteService = siteService;
        this.structureService = structureService;
        this.applicationProperties = applicationProperties;
        this.i18nResolver = i18nResolver;
        this.permissionService = permissionService;
    }

    private void migrateSettingsData(ActiveObjects ao) {
        SettingEntity[] settingsEntities = ao.find(SettingEntity.class);
        Site site = new Site();
        site.setKey("global");
        site.setDefaultSite(true);
        RefinedPermission sitePermission = new RefinedPermission();
        sitePermission.setType("logged-in-users");
        site.setName(this.i18nResolver.getText("sd.customerview.sharedportal.default.name"));
        // With no setting rows the theme and layout ids are never set here.
        if (settingsEntities.length > 0) {
            SettingEntity setting = settingsEntities[0];
            // A null or empty help center name keeps the translated default name.
            if (setting.getHelpCenterName() != null && !setting.getHelpCenterName().equals("")) {
                site.setName(setting.getHelpCenterName());
            }
            // Theme precedence: the help center theme, else the global theme when theming is
            // globally activated, else 0. Example: no help center theme, theming activated and a
            // global theme with id 4 give themeId 4.
            if (setting.getHelpCenterThemeEntity() != null) {
                site.setThemeId(setting.getHelpCenterThemeEntity().getID());
            } else if (setting.isThemingGloballyActivated() && setting.getThemeEntity() != null) {
                site.setThemeId(setting.getThemeEntity().getID());
            } else {
                site.setThemeId(0);
            }
            if (setting.getHelpCenterLayoutEntity() != null) {
                site.setLayoutId(setting.getHelpCenterLayoutEntity().getID());
            } else {
                site.setLayoutId(0);
            }
            // Anonymous access widens the view permission from logged-in-users to anonymous.
            if (setting.isAnonymousAccess()) {
                sitePermission.setType("anonymous");
            }
        }
        site.setViewPermission(sitePermission);
        // The site is saved first because the structure entry needs the saved site's id as its
        // dataId.
        Site savedSite = this.siteService.saveSite(site);
        Structure structure = new Structure();
        structure.setDataId(savedSite.getId());
        structure.setType("SITE");
        structure.setSiteId(0);
        structure.setPosition(0);
        this.structureService.saveStructure(structure);

    }
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.info("Upgrade AO Settings to Sites");
        // All five tables are migrated before any row is read or written, since the new site and
        // structure rows need their tables and the setting row refers to theme and layout
        // entities.
        ao.migrate(
                SettingEntity.class,
                SiteEntity.class,
                StructureEntity.class,
                ThemeEntity.class,
                LayoutEntity.class
        );
        this.structureService = new ActiveStructureService(ao, applicationProperties);
        // The permission service is built before the site service, which takes it as a dependency;
        // the injected services are replaced so writes go through the ActiveObjects instance being
        // upgraded.
        this.permissionService = new ActivePermissionService(ao);
        this.siteService = new ActiveSiteService(ao, applicationProperties, permissionService);
        this.migrateSettingsData(ao);
    }
}
