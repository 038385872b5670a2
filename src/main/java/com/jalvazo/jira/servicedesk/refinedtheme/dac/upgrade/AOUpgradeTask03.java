/*
 * Upgrades the Active Objects model to version 3 by giving every existing category a view
 * permission of type inherit. upgrade migrates the category and permission tables, rebuilds the
 * permission and category services over the upgrade's ActiveObjects instance, then saves each
 * category again with the new permission.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.CategoryEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ActiveCategoryService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ActivePermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.CategoryService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;

import org.apache.log4j.Logger;

public class AOUpgradeTask03 implements ActiveObjectsUpgradeTask {
    private static final Logger LOG = Logger.getLogger(AOUpgradeTask03.class);
    private CategoryService categoryService;
    private ApplicationProperties applicationProperties;
    private PermissionService permissionService;

    public AOUpgradeTask03(CategoryService categoryService, PermissionService permissionService, ApplicationProperties applicationProperties) {
        this.categoryService = categoryService;
        this.applicationProperties = applicationProperties;
        this.permissionService = permissionService;
    }

    private void addPermissionToCategory(ActiveObjects ao) {
        CategoryEntity[] categoryEntities = ao.find(CategoryEntity.class);
        if (categoryEntities.length > 0) {
            for (CategoryEntity categoryEntity : categoryEntities) {
                // Each entity is wrapped in a Category built with the application properties,
                // because the category service saves Category objects rather than entities.
                Category category = new Category(categoryEntity, this.applicationProperties);

                RefinedPermission categoryPermission = new RefinedPermission();
                // Each category gets its own new permission object of type inherit; its current
                // permission is not read first.
                categoryPermission.setType("inherit");
                category.setViewPermission(categoryPermission);
                this.categoryService.saveCategory(category);
            }
        }
    }


    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.info("Upgrade AO - Add permission to category");
        // Both tables must exist before categories are read and their permissions saved.
        ao.migrate(
                CategoryEntity.class,
                RefinedPermissionEntity.class
        );
        // The permission service is created first because the category service takes it; the
        // injected services are swapped for ones on the ActiveObjects being upgraded.
        this.permissionService = new ActivePermissionService(ao);
        this.categoryService = new ActiveCategoryService(ao, this.applicationProperties, this.permissionService);
        this.addPermissionToCategory(ao);
    }
}
