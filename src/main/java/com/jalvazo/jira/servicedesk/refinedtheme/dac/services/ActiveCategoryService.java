/*
 * Stores service desk categories in CategoryEntity rows and converts them to Category objects
 * using the application properties. A save first resolves the category's theme, layout and view
 * permission; if any step fails, the save returns null, and a category created for that save is
 * deleted again. Theme and layout lookups use the inherited helpers, and the view permission is
 * persisted through PermissionService. Category lookups by ID or key return the first match
 * without removing duplicates.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.CategoryEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class ActiveCategoryService extends AbstractService implements CategoryService {
    /**
     * This service persists the category's view permission as part of saving the category.
     */
    private PermissionService permissionService;

    public ActiveCategoryService(ActiveObjects ao, ApplicationProperties applicationProperties, PermissionService permissionService) {
        super(ao, applicationProperties);
        this.permissionService = permissionService;
    }

    /**
     * Sets the theme in the CategoryEntity, returns null when the theme doesn't exist.
     */
    private CategoryEntity setTheme(CategoryEntity categoryEntity, Category category) {
        // A theme ID of 0 means no theme, so the link is cleared rather than looked up.
        if (category.getThemeId() != 0) {
            ThemeEntity themeEntity = getThemeEntity(category.getThemeId());
            if (themeEntity != null) {
                categoryEntity.setThemeEntity(themeEntity);
            } else {
                return null;
            }
        } else {
            categoryEntity.setThemeEntity(null);
        }
        return categoryEntity;
    }

    /**
     * Sets the layout in the CategoryEntity, returns null when the layout doesn't exist.
     */
    private CategoryEntity setLayout(CategoryEntity categoryEntity, Category category) {

        // A layout ID of 0 clears the layout link, following the same rule as themes.
        if (category.getLayoutId() != 0) {
            LayoutEntity layoutEntity = getLayoutEntity(category.getLayoutId());
            if (layoutEntity != null) {
                categoryEntity.setLayoutEntity(layoutEntity);
            } else {
                return null;
            }
        } else {
            categoryEntity.setLayoutEntity(null);
        }
        return categoryEntity;
    }

    /**
     * A null view permission counts as failure and makes the save abort. Otherwise the permission
     * is saved immediately, before the category itself is saved.
     */
    private CategoryEntity setViewPermission(CategoryEntity categoryEntity, Category category) {
        if (category.getViewPermission() != null) {
            RefinedPermissionEntity permissionEntity = permissionService.savePermission(category.getViewPermission());
            categoryEntity.setCategoryPermissionEntity(permissionEntity);
        } else {
            return null;
        }
        return categoryEntity;
    }

    private CategoryEntity getCategoryEntity(int id) {
        CategoryEntity[] categoryEntities = ao.find(CategoryEntity.class, Query.select().where("ID = ?", id));
        // Unlike the inherited helpers, extra matches are left in place here; the first one wins.
        if (categoryEntities.length > 0) {
            return categoryEntities[0];
        } else {
            return null;
        }
    }

    private CategoryEntity getCategoryEntity(String key) {
        // Lookup by key uses the same first-match rule, with no uniqueness enforced here.
        CategoryEntity[] categoryEntities = ao.find(CategoryEntity.class, Query.select().where("KEY = ?", key));
        if (categoryEntities.length > 0) {
            return categoryEntities[0];
        } else {
            return null;
        }
    }

    @Override
    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        // Loads every category row with no filter or paging.
        CategoryEntity[] categoryEntities = ao.find(CategoryEntity.class);
        for (CategoryEntity category : categoryEntities) {
            categories.add(new Category(category, applicationProperties));
        }
        return categories;
    }

    @Override
    public Category getCategory(int id) {
        CategoryEntity categoryEntity = getCategoryEntity(id);
        if (categoryEntity != null) {
            return new Category(categoryEntity, applicationProperties);
        } else {
            return null;
        }
    }

    @Override
    public Category getCategory(String key) {
        CategoryEntity categoryEntity = getCategoryEntity(key);
        if (categoryEntity != null) {
            return new Category(categoryEntity, applicationProperties);
        } else {
            return null;
        }
    }

    /**
     * Saving also creates a new category when the id doesn't exist.
     */
    @Override
    public Category saveCategory(Category category) {
        // Whether the ID exists is decided from oldCategory; categoryEntity is read separately so
        // the existing row can be modified.
        Category oldCategory = getCategory(category.getId());
        CategoryEntity categoryEntity = getCategoryEntity(category.getId());
        //If no category exists yet, create a new entity
        if (oldCategory == null) {
            // The row is created before validation so the setters have an entity to fill, and it
            // is removed again if validation fails.
            categoryEntity = ao.create(CategoryEntity.class);
        }
        // The && short-circuits, so theme, layout and permission run in that order and stop at the
        // first null. For example, themeId 5 with no such theme skips the layout and the
        // permission, so no permission is saved.
        if (setTheme(categoryEntity, category) != null && setLayout(categoryEntity, category) != null && setViewPermission(categoryEntity, category) != null) {
            categoryEntity.setKey(category.getKey());
            categoryEntity.setName(category.getName());
            // Key and name are written only after all three links succeed; save() then persists
            // the theme, layout and permission links together.
            categoryEntity.save();
            return new Category(categoryEntity, applicationProperties);
        } else {
            // Only a row created for this call is deleted. An existing row keeps any links set
            // before the failing step, without save() being called.
            if (oldCategory == null) {
                ao.delete(categoryEntity);
            }
            return null;
        }
    }

    @Override
    public Category deleteCategory(Category category) {
        CategoryEntity categoryEntity = getCategoryEntity(category.getId());
        if (categoryEntity != null) {
            ao.delete(categoryEntity);
            // Returns the caller's object, not a fresh read of the deleted row.
            return category;
        } else {
            return null;
        }
    }

    @Override
    public List<Category> getCategoriesForTheme(int themeId) {
        List<Category> categories = new ArrayList<>();
        ThemeEntity themeEntity = getThemeEntity(themeId);
        // A missing theme gives an empty list, not null.
        if (themeEntity == null) {
            return categories;
        }
        // This uses the theme entity's relation to its categories instead of a separate query.
        CategoryEntity[] categoryEntities = themeEntity.getCategoryEntities();
        for (CategoryEntity categoryEntity : categoryEntities) {
            categories.add(new Category(categoryEntity, applicationProperties));
        }
        return categories;
    }
}
