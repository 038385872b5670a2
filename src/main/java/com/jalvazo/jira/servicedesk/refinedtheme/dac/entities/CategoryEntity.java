/*
 * Active Objects mapping for the landing_page_entity table: a key of up to 450 characters, an
 * unlimited-length name, and foreign keys to a layout, a theme and a permission record.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//landing_page_entity
@Preload
@Table("landing_page_entity")
public interface CategoryEntity extends Entity {
	
	@Accessor("KEY")
	@StringLength(450)
	String getKey();
	void setKey(String key);
	
	@StringLength(StringLength.UNLIMITED)
	String getName();
	void setName(String name);
	
	LayoutEntity getLayoutEntity();
	void setLayoutEntity(LayoutEntity layoutEntity);
	
	ThemeEntity getThemeEntity();
	void setThemeEntity(ThemeEntity themeEntity);
		
	/**
	 * RefinedPermissionEntity.getCategoryEntity resolves back to this row through this foreign
	 * key.
	 */
	RefinedPermissionEntity getCategoryPermissionEntity();
	void setCategoryPermissionEntity(RefinedPermissionEntity categoryPermissionEntity);
}
