/*
 * Active Objects mapping for the layout table. It stores a non-null default-board flag and latest
 * version number. Every other getter is a reverse relation resolved through a foreign key held by
 * a layout_version, portal, landing_page_entity or site row.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

//layout table
@Preload
@Table("layout")
public interface LayoutEntity extends Entity {
			
	@NotNull
	@Accessor("IS_DEFAULT_BOARD") 
	boolean isDefaultBoard();
	void setIsDefaultBoard(boolean isDefaultBoard);
	
	@NotNull
	@Accessor("LATEST_VERSION_NUMBER") 
	int getLatestVersionNumber();
	void setLatestVersionNumber(int latestVersionNumber);
	 
//	layout_version			
	@OneToMany(reverse = "getLayoutEntity")
	LayoutVersionEntity[] getLayoutVersionEntities();
	
//	portal			
	@OneToOne(reverse = "getPortalLayoutEntity")
	PortalEntity getPortalLayoutPortalEntity();
	
	/**
	 * Portals and sites each point at layouts twice, so each reverse names the exact getter that
	 * tells the two foreign keys apart.
	 */
	@OneToOne(reverse = "getRequestLayoutEntity")
	PortalEntity getRequestLayoutPortalEntity();
	
//	landing_page_entity		
	@OneToOne(reverse = "getLayoutEntity")
	CategoryEntity getCategoryEntity();
//	site 
	@OneToOne(reverse = "getLayoutEntity")
	SiteEntity getSiteEntity();
	
	@OneToOne(reverse = "getFooterLayoutEntity")
	SiteEntity getFooterEntity();
}
