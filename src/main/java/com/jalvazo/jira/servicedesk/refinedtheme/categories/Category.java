/*
 * Category as sent to and read from JSON, built either empty for Jackson or from a persisted
 * CategoryEntity. The entity constructor always copies id, key and name, and copies the theme,
 * layout id and view permission only when the entity has them. A missing layout or theme leaves
 * its id at 0, and a missing theme or permission stays null. DefaultCategoryManager relies on
 * this: it treats a layoutId of 0 as "no layout" and a null viewPermission as "no permission" when
 * deleting.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.categories;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.CategoryEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import org.codehaus.jackson.annotate.JsonProperty;

public class Category {
	@JsonProperty
	public int id;
	
	@JsonProperty
	public String key;
	
	@JsonProperty
	public String name;
	
	@JsonProperty
	public int layoutId;
	
	@JsonProperty
	public int themeId;
	
	@JsonProperty
	public Theme theme;
	
	@JsonProperty
	public RefinedPermission viewPermission;
	
	/**
	 * Needed so Jackson can create an instance before filling the annotated fields.
	 */
	public Category() { }
	
	/**
	 * categoryEntity must be non-null, since its getters are called with no check; a null entity
	 * throws a NullPointerException.
	 */
	public Category(CategoryEntity categoryEntity, ApplicationProperties applicationProperties) {
		ThemeEntity themeEntity = categoryEntity.getThemeEntity();
		if (themeEntity != null) {
			this.setThemeId(themeEntity.getID());
			// themeId and theme are set together, so a category with a theme id always has a Theme
			// object here, and vice versa.
			this.setTheme(new Theme(themeEntity, null, applicationProperties));
		}
		
		LayoutEntity layoutEntity = categoryEntity.getLayoutEntity();
		if (layoutEntity != null) {
			this.setLayoutId(layoutEntity.getID());
		}
		
		RefinedPermissionEntity viewPermissionEntity = categoryEntity.getCategoryPermissionEntity();
		if (viewPermissionEntity != null) {
			this.setViewPermission(new RefinedPermission(viewPermissionEntity));
		}
		
		// These three are copied whatever the related entities hold; a category with no layout,
		// theme or permission still has its identity.
		this.setId(categoryEntity.getID());
		this.setKey(categoryEntity.getKey());
		this.setName(categoryEntity.getName());
	}

	public int getId() { return id; }

	public void setId(int id) { this.id = id; }

	public String getKey() { return key; }

	public void setKey(String key) { this.key = key; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public int getLayoutId() { return layoutId; }

	public void setLayoutId(int layoutId) { this.layoutId = layoutId; }

	public int getThemeId() { return themeId; }

	public void setThemeId(int themeId) { this.themeId = themeId; }

	public Theme getTheme() { return theme; }

	public void setTheme(Theme theme) { this.theme = theme; }
	
	public RefinedPermission getViewPermission() { return viewPermission; }
	
	public void setViewPermission(RefinedPermission permission) { viewPermission = permission; }
}
