/*
 * Declares reading, saving and deleting categories, with lookup by ID, key or theme;
 * @Transactional makes Active Objects run each call in a transaction.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;

import java.util.List;

@Transactional
public interface CategoryService {
    List<Category> getCategories();
    Category getCategory(int id);
    Category getCategory(String key);
    Category saveCategory(Category category);
    Category deleteCategory(Category category);
    List<Category> getCategoriesForTheme(int themeId);
}
