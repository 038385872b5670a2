/*
 * Active Objects mapping for the portal table: it ties an indexed, non-null service desk id to a
 * portal id, a theme, and separate portal and request layouts.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

//portal table
@Preload
@Table("portal")
public interface PortalEntity extends Entity {
		
	@Indexed // Add an index for this column
	@NotNull // Non null constraint
	@Accessor("SERVICE_DESK_ID")
	int getServiceDeskId();
	void setServiceDeskId(int serviceDeskId); 
	
	@Accessor("PORTAL_ID")
	int getPortalId();
	void setPortalId(int portalId);
	
//	theme_id
	@Accessor("THEME_ID")
	int getThemeId();
	void setThemeId(int themeId);
	
	/**
	 * Each link has a plain int column (THEME_ID, PORTAL_LAYOUT_ID, REQUEST_LAYOUT_ID) and a
	 * separate foreign key behind its entity getter. ThemeEntity.getPortalEntities and both
	 * LayoutEntity reverses follow the foreign keys, not the int columns.
	 */
	ThemeEntity getThemeEntity();
	void setThemeEntity(ThemeEntity themeEntity);
	
	@Accessor("PORTAL_LAYOUT_ID")
	int getPortalLayoutId();
	void setPortalLayoutId(int portalLayoutId);
	
	LayoutEntity getPortalLayoutEntity();
	void setPortalLayoutEntity(LayoutEntity portalLayoutEntity);	

	@Accessor("REQUEST_LAYOUT_ID")
	int getRequestLayoutId();
	void setRequestLayoutId(int requestLayoutId);
	
	LayoutEntity getRequestLayoutEntity();
	void setRequestLayoutEntity(LayoutEntity requestLayoutEntity);	
}
