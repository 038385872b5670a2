/*
 * Active Objects mapping for the permission table: a permission type and an unlimited-length
 * groups text, with no foreign keys of its own.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.OneToOne;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//permission
@Table("permission")
@Preload
public interface RefinedPermissionEntity extends Entity {
	@Accessor("PERMISSION_TYPE")
	String getPermissionType();
	void setPermissionType(String permissionType);
	
	@StringLength(StringLength.UNLIMITED)
	String getGroups();
	void setGroups(String groups);
	
	//site
	@OneToOne(reverse = "getViewPermissionEntity")
	SiteEntity getSiteEntity();
	
	/**
	 * Like getSiteEntity, this is found from the foreign key a category row sets through
	 * setCategoryPermissionEntity.
	 */
	@OneToOne(reverse = "getCategoryPermissionEntity")
	CategoryEntity getCategoryEntity();
		

}
