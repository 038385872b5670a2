/*
 * Active Objects mapping for the theme table: a name, an icon, a non-null system type and the
 * latest version number. The four arrays are reverse relations that collect the versions, portals,
 * categories and sites whose getThemeEntity points to this row.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//theme table
@Preload
@Table("theme")
public interface ThemeEntity extends Entity {
		
	@Accessor("NAME")
	@StringLength(StringLength.UNLIMITED)
	String getName();
	void setName(String name);

	/**
	 * A stored field of its own; nothing in this mapping ties it to the highest version number
	 * among getThemeVersionEntities.
	 */
	@NotNull
	@Accessor("LATEST_VERSION_NUMBER")
	int getLatestVersionNumber();
	void setLatestVersionNumber(int latestVersionNumber);
	
	@StringLength(StringLength.UNLIMITED)
	String getIcon();
	void setIcon(String icon);
	
	@NotNull
	@Accessor("SYSTEM_TYPE")
	String getSystemType();
	void setSystemType(String systemType);

	
	@OneToMany(reverse = "getThemeEntity")
	ThemeVersionEntity[] getThemeVersionEntities();
	
	@OneToMany(reverse = "getThemeEntity")
	PortalEntity[] getPortalEntities();
	
	@OneToMany(reverse = "getThemeEntity")
	CategoryEntity[] getCategoryEntities();
	
	@OneToMany(reverse = "getThemeEntity")
	SiteEntity[] getSiteEntities();

}
