/*
 * Implements CategoryManager by passing reads and saves straight to CategoryService. Deletion also
 * removes the category's layout through LayoutService and its view permission through
 * PermissionService.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.categories;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.CategoryService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.LayoutService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.PermissionService;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;

import java.util.List;

public class DefaultCategoryManager implements CategoryManager {
	private CategoryService categoryService;
	private LayoutService layoutService;
	private PermissionService permissionService;

	public DefaultCategoryManager(CategoryService categoryService, LayoutService layoutService, PermissionService permissionService) {
		this.categoryService = categoryService;
		this.layoutService = layoutService;
		this.permissionService = permissionService;
	}

	@Override
	public List<Category> getCategories() {
		return categoryService.getCategories();
	}

	@Override
	public Category getCategory(int categoryId) {
		return categoryService.getCategory(categoryId);
	}
	
	@Override
	public Category getCategory(String categoryName) {
		return categoryService.getCategory(categoryName);
	}

	@Override
	public Category saveCategory(Category customCategory) {
		return categoryService.saveCategory(customCategory);
	}

	/**
	 * Layout and permission are removed only when the category delete returns non-null. A layoutId
	 * of 0, as Category leaves it when there is no layout entity, skips the layout delete.
	 * Exceptions from either dependent delete are printed and swallowed, so the caller never sees
	 * them.
	 */
	@Override
	public void deleteCategory(Category customCategory) {
		if (categoryService.deleteCategory(customCategory) != null) {
			if (customCategory.getLayoutId() != 0) {
				try {
					layoutService.deleteLayout(customCategory.getLayoutId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (customCategory.getViewPermission() != null) {
				// To make sure RefinedPermission is deleted together with
				// category
				deleteCategoryPermission(customCategory.getViewPermission());
			}
		}
	}
	
	/**
	 * Returns false when the delete threw and true otherwise; deleteCategory ignores this result.
	 */
	private boolean deleteCategoryPermission(RefinedPermission permission) {
		try {
			permissionService.deletePermission(permission);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
