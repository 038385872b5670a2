/*
 * Active Objects mapping for the structure table. Rows refer to parent, data and site only through
 * plain int columns, with a position and a sorting string, so the database checks none of these
 * ids.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//structure table
@Preload
@Table("structure")
public interface StructureEntity extends Entity {
	@StringLength(450)
	String getType();
	void setType(String type);
	
	int getParentId();
	void setParentId(int parentId);
	
	int getPosition();
	void setPosition(int position);

	int getDataId();
	void setDataId(int dataId);
	
	int getSiteId();
	void setSiteId(int siteId);
	
	@StringLength(450)
	String getSorting();
	void setSorting(String sorting);	
}
