/*
 * Active Objects mapping for the dark_feature_entity table, whose rows carry only the generated ID
 * and a KEY of up to 450 characters.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//dark_feature_entity
@Preload
@Table("dark_feature_entity")
public interface DarkFeatureEntity extends Entity {
	
	    @Accessor("KEY")
	    @StringLength(450)
	    String getKey();
	    void setKey(String key);
	

}
