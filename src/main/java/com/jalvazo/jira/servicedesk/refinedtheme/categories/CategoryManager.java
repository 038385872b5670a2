/*
 * Operations to list, find by id or by name, save and delete categories.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.categories;

import java.util.List;

public interface CategoryManager {
	public List<Category> getCategories();

	public Category getCategory(int categoryId);
	
	public Category getCategory(String categoryName);

	public Category saveCategory(Category customCategory);

	public void deleteCategory(Category customCategory);
}
