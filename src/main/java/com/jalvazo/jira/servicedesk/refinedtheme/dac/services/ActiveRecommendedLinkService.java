/*
 * Stores recommended links per service desk through ActiveObjects, along with click counts,
 * timestamps and a list of match rules kept as a JSON string in the MATCHES column. Every read
 * path turns rows into RecommendedLink objects through fillRecommendedLink, which parses that JSON
 * with the service's Jackson ObjectMapper, and the writes serialize a link's matches back with the
 * same mapper. Creation stamps the creation time, updates change only the editable fields, and
 * clicks are recorded by a separate method.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RecommendedLinkEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.RecommendedLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ActiveRecommendedLinkService implements RecommendedLinkService {
	private ActiveObjects ao;
	/**
	 * One mapper is created per service and reused both for parsing stored match JSON and for
	 * writing it.
	 */
	private ObjectMapper objectMapper;
	
	public ActiveRecommendedLinkService(ActiveObjects ao) {
		this.ao = ao;
		objectMapper = new ObjectMapper();
	}
	private RecommendedLink fillRecommendedLink(RecommendedLinkEntity entity) {
		RecommendedLink link = new RecommendedLink();

		link.setId(entity.getID());
		link.setTitle(entity.getTitle());
		link.setDescription(entity.getDescription());
		link.setUrl(entity.getURL());
		link.setNewWindow(entity.isNewWindow());
		link.setServiceDeskId(entity.getServiceDeskId());
		link.setClicks(entity.getClicks());
		link.setLastClicked(entity.getLastClicked());
		link.setCreated(entity.getCreated());
		
		try {
			// A null or empty MATCHES value and JSON that fails to parse both give null matches,
			// so a bad stored value does not stop the link from loading; a parse error is only
			// printed to standard error.
			if (!StringUtils.isEmpty(entity.getMatches())) {
				List<Map<String, String>> matches = 
						objectMapper.readValue(entity.getMatches(), new TypeReference<List<Map>>(){});
				link.setMatches(matches);   
			} else {
				link.setMatches(null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			link.setMatches(null);
		}
		
		return link;
	}
	
	private List<RecommendedLink> fillRecommendedLinks(RecommendedLinkEntity[] entitys) {
		List<RecommendedLink> recommendedLinks = new ArrayList<>();

		for (RecommendedLinkEntity entity : entitys) {
			recommendedLinks.add(fillRecommendedLink(entity));
		}
		
		return recommendedLinks;
	}
	
	@Override
	public void addRecommendedLink(RecommendedLink link) {
		// The service desk ID is passed as a DBParam so it is set in the insert itself.
		RecommendedLinkEntity entity = ao.create(RecommendedLinkEntity.class, 
				new DBParam("SERVICE_DESK_ID", link.getServiceDeskId()));
		entity.setTitle(link.getTitle());
		entity.setDescription(link.getDescription());
		entity.setURL(link.getUrl());
		entity.setNewWindow(link.isNewWindow());
		// Clicks and last-clicked are copied from the given link, while the creation time is
		// always set to now, whatever the link carries.
		entity.setClicks(link.getClicks());
		entity.setLastClicked(link.getLastClicked());
		entity.setCreated(new Date(System.currentTimeMillis()));
		
		try {
			entity.setMatches(objectMapper.writeValueAsString(link.getMatches()));
		} catch (IOException e) {
			// If the matches cannot be serialized an empty JSON list is stored instead, which
			// reads back as an empty match list.
			entity.setMatches("[]");
		}
		
		entity.save();
	}

	@Override
	public RecommendedLink getRecommendedLink(int linkId) {
		RecommendedLinkEntity[] entities = ao.find(RecommendedLinkEntity.class,
				Query.select().where("ID = ?", linkId));

		if (entities.length > 0) {
			// All found rows are converted and only the first is returned; null means no row had
			// that ID.
			List<RecommendedLink> links = fillRecommendedLinks(entities);
			return links.get(0);
		}
		
		return null;
	}

	@Override
	public void updateRecommendedLink(RecommendedLink link) {
		RecommendedLinkEntity[] entities = ao.find(RecommendedLinkEntity.class,
				Query.select().where("ID = ?", link.getId()));

		// Only title, description, URL, new-window flag and matches change; service desk, clicks,
		// last-clicked and creation time keep their stored values, and an unknown ID changes
		// nothing.
		if (entities.length > 0) {
			RecommendedLinkEntity entity = entities[0];
			entity.setTitle(link.getTitle());
			entity.setDescription(link.getDescription());
			entity.setURL(link.getUrl());
			entity.setNewWindow(link.isNewWindow());
			
			try {
				entity.setMatches(objectMapper.writeValueAsString(link.getMatches()));
			} catch (IOException e) {
				entity.setMatches("[]");
			}
			entity.save();
		}
	}

	@Override
	public void removeRecommendedLink(int linkId) {
		RecommendedLinkEntity[] entities = ao.find(RecommendedLinkEntity.class,
				Query.select().where("ID = ?", linkId));

		if (entities.length > 0) {
			// Deletes every row the ID query returned.
			ao.delete(entities);
		}
	}

	@Override
	public List<RecommendedLink> getRecommendedLinks(int serviceDeskId) {
		final List<RecommendedLink> recommendedLinks = new ArrayList<>();

		ao.stream(RecommendedLinkEntity.class,
				Query.select("ID, TITLE, DESCRIPTION, URL, CLICKS, MATCHES, CREATED, LAST_CLICKED, NEW_WINDOW, SERVICE_DESK_ID")
				.where("SERVICE_DESK_ID = ?", serviceDeskId),
				new EntityStreamCallback<RecommendedLinkEntity, Integer>() {
			@Override
			public void onRowRead(RecommendedLinkEntity recommendedLinkEntity) {
				recommendedLinks.add(fillRecommendedLink(recommendedLinkEntity));
			}
		});
		return recommendedLinks;
	}
	
	@Override
	public List<RecommendedLink> getRecommendedLinks() {
		final List<RecommendedLink> recommendedLinks = new ArrayList<>();
		
		// With no query, this streams the links of every service desk.
		ao.stream(RecommendedLinkEntity.class, 
				new EntityStreamCallback<RecommendedLinkEntity, Integer>() {
			@Override
			public void onRowRead(RecommendedLinkEntity recommendedLinkEntity) {
				recommendedLinks.add(fillRecommendedLink(recommendedLinkEntity));
			}
		});
		
		return recommendedLinks;
	}

	@Override
	public void updateRecommendedLinkClickCount(int linkId) {
		RecommendedLinkEntity[] entities = ao.find(RecommendedLinkEntity.class,
				Query.select().where("ID = ?", linkId));

		if (entities.length > 0) {
			RecommendedLinkEntity entity = entities[0];
			entity.setLastClicked(new Date(System.currentTimeMillis()));
			// Example: a link with 4 clicks is saved with 5 and a last-clicked time of now; an
			// unknown ID is ignored.
			entity.setClicks(entity.getClicks() + 1);
			entity.save();
		}
	}

}
