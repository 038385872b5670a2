/*
 * Active Objects mapping for the theme_version table: one row per stored theme version, with an
 * indexed non-null number, unlimited-length features and comment texts, a date and an author.
 * ThemeEntity.getThemeVersionEntities finds these rows through the getThemeEntity foreign key.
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

//theme_version table
@Preload
@Table("theme_version")
public interface ThemeVersionEntity extends Entity {
	
	@Indexed // Add an index for this column
	@Accessor("VERSION_NUMBER")
	@NotNull
	int getVersionNumber();
	void setVersionNumber(int versionNumber);
	
	@StringLength(StringLength.UNLIMITED)
	String getFeatures();
	void setFeatures(String features);
	
	Date getDate();
	void setDate(Date date);
	
	String getAuthor();
	void setAuthor(String author);
	
	@StringLength(StringLength.UNLIMITED)
	String getComment();
	void setComment(String comment);
	
	/**
	 * An indexed plain int, separate from the foreign key behind getThemeEntity.
	 */
	@Indexed // Add an index for this column
	@Accessor("THEME_ID")
	int getThemeId();
	void setThemeId(int themeId);

	ThemeEntity getThemeEntity();
	void setThemeEntity(ThemeEntity themeEntity);

}
