/*
 * Active Objects mapping for the site table: a key of up to 450 characters, a name, default-site
 * and site-switcher flags, a logo name, and foreign keys to a main layout, a footer layout, a
 * theme and a view permission.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//site table
@Preload
@Table("site")
public interface SiteEntity extends Entity {
		
	    @Accessor("KEY")
	    @StringLength(450)
	    String getKey();
	    void setKey(String key);
	
		@StringLength(StringLength.UNLIMITED)
		String getName();
		void setName(String name);
		
		@Accessor("DEFAULT_SITE")
		boolean getDefaultSite();
		void setDefaultSite(boolean defaultSite);
		
		boolean getSiteSwitcher();
		void setSiteSwitcher(boolean siteSwitcher);
		
		@StringLength(StringLength.UNLIMITED)
		String getLogoName();
		void setLogoName(String logoName);
		
		LayoutEntity getLayoutEntity();
		void setLayoutEntity(LayoutEntity layoutEntity);
		
		/**
		 * This second link to the layout table is why LayoutEntity reverses getLayoutEntity as
		 * getSiteEntity and this one as getFooterEntity.
		 */
		LayoutEntity getFooterLayoutEntity();
		void setFooterLayoutEntity(LayoutEntity footerLayoutEntity);
		
		ThemeEntity getThemeEntity();
		void setThemeEntity(ThemeEntity themeEntity);
		
		
		RefinedPermissionEntity getViewPermissionEntity();
		void setViewPermissionEntity(RefinedPermissionEntity viewPermissionEntity);
}
