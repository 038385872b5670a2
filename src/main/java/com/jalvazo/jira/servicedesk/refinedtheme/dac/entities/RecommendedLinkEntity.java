/*
 * Active Objects mapping for the recommended_link table: a titled link tied to a non-null service
 * desk id, with a click counter, creation and last-click dates, a matches text and a new-window
 * flag.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//recommended_link entity
@Preload
@Table("recommended_link")
public  interface RecommendedLinkEntity extends Entity {

		@NotNull
		@Accessor("SERVICE_DESK_ID")
		int getServiceDeskId();
		void setServiceDeskId(int serviceDeskId);
		
		String getTitle();
		void setTitle(String title);

		String getDescription();
		void setDescription(String description);

		String getURL();
		void setURL(String url);

		int getClicks();
		void setClicks(int clicks);

		/**
		 * The only unlimited-length text here; title, description and URL keep the default Active
		 * Objects string length.
		 */
		@StringLength(StringLength.UNLIMITED)
		String getMatches();
		void setMatches(String matches);

		Date getCreated();
		void setCreated(Date created);

		Date getLastClicked();
		void setLastClicked(Date lastClicked);

		boolean isNewWindow();
		void setNewWindow(boolean newWindow);

}
