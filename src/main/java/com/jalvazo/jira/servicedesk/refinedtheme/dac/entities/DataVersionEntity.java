package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

//data_version
@Preload
@Table("data_version")
public interface DataVersionEntity extends Entity {
	
	/**
	 * Indexed and non-null, so every row carries a version number.
	 */
	@Indexed // Add an index for this column
	@NotNull // Non null constraint	
	@Accessor("DATA_VERSION") 
	int getDataVersion();
	void setDataVersion(int dataVersion);
}
