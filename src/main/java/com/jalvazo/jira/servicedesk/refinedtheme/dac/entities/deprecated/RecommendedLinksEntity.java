/*
 * Active Objects mapping for the deprecated recommended_links table. Each row pairs an indexed,
 * non-null service desk ID with an unbounded text payload, and the @Preload annotation loads every
 * column eagerly.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.deprecated;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("recommended_links")
@Deprecated
public interface RecommendedLinksEntity extends Entity {
    @Indexed
    @NotNull
    @Accessor(value = "SERVICE_DESK_ID")
    int getServiceDeskId();

    void setServiceDeskId(int id);

    /**
     * StringLength.UNLIMITED maps this column to an unbounded text type instead of a length-capped
     * varchar.
     */
    @StringLength(StringLength.UNLIMITED)
    String getData();

    void setData(String data);
}
