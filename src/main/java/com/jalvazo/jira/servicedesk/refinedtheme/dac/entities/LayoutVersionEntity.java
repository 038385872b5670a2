/*
 * Active Objects mapping for the layout_version table: one row per stored layout version, with its
 * indexed non-null number, groups text, date and author. LayoutEntity.getLayoutVersionEntities
 * collects these rows through the getLayoutEntity foreign key.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//layout_version
@Preload
@Table("layout_version")
public interface LayoutVersionEntity extends Entity {
	
	@Indexed // Add an index for this column
	@NotNull // Non null constraint	
	@Accessor("VERSION_NUMBER") 
	int getVersionNumber();
	void setVersionNumber(int versionNumber);
	
	@Accessor("GROUPS")
	@StringLength(StringLength.UNLIMITED)
	String getGroups();
	void setGroups(String groups);
	
	@Accessor("DATE")
	Date getDate();
	void setDate(Date date);
	
	@Accessor("AUTHOR")
	@StringLength(StringLength.UNLIMITED)
	String getAuthor();
	void setAuthor(String author);
	
	/**
	 * A plain indexed int column, separate from the foreign key behind getLayoutEntity; nothing in
	 * this mapping keeps the two equal.
	 */
	@Indexed // Add an index for this column
	@Accessor("LAYOUT_ID")
	int getLayoutId();
	void setLayoutId(int layoutId);
	
	LayoutEntity getLayoutEntity();
	void setLayoutEntity(LayoutEntity layoutEntity);
	
}
