/*
 * Persists portal records that tie a service desk ID and a portal ID to an optional theme and to
 * optional portal and request layouts, using ao, applicationProperties and lookup helpers
 * inherited from AbstractService. Reads turn each row into a Portal; getPortals also loads the
 * theme, both layouts and the latest version of each, while the other reads pass only the row.
 * Writes go through setTheme, setPortalLayout and setRequestLayout, each returning null when a
 * non-zero ID names no existing row, and addPortal and savePortal stop on that null without
 * saving. addPortal refuses a second portal for a desk, and savePortal refuses to move a row to
 * another desk.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.PortalEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class ActivePortalService extends AbstractService implements PortalService {
	
	public ActivePortalService(ActiveObjects ao, ApplicationProperties applicationProperties) {
		super(ao, applicationProperties);
	}

	private PortalEntity getPortalEntity(int id) {
		PortalEntity[] entities = ao.find(PortalEntity.class,
				Query.select().where("ID = ?", id));

		return (PortalEntity) returnFirst(entities);
	}
	
	private PortalEntity getPortalEntityForServiceDeskId(int id) {
		PortalEntity[] entities = ao.find(PortalEntity.class,
				Query.select().where("SERVICE_DESK_ID = ?", id));

		return (PortalEntity) returnFirst(entities);
	}
	
	private PortalEntity getPortalEntityForPortalId(int portalId) {
		PortalEntity[] entities = ao.find(PortalEntity.class,
				Query.select().where("PORTAL_ID = ?", portalId));

		return (PortalEntity) returnFirst(entities);
	}
	
	private PortalEntity getPortalEntityForPortalLayoutId(int id) {
		PortalEntity[] entities = ao.find(PortalEntity.class,
				Query.select().where("PORTAL_LAYOUT_ID = ?", id));

		return (PortalEntity) returnFirst(entities);
	}
	
	/**
	 * A theme ID of 0 clears both the stored ID and the linked entity. A non-zero ID sets both
	 * only when the theme row exists; otherwise the entity is left untouched and null is returned,
	 * which callers read as failure.
	 */
	private PortalEntity setTheme(PortalEntity portalEntity, Portal portal) {
		// 0 means no theme
		if (portal.getThemeId() != 0) {
			ThemeEntity themeEntity = getThemeEntity(portal.getThemeId());
			
			if (themeEntity != null) {
				portalEntity.setThemeId(portal.getThemeId());
				portalEntity.setThemeEntity(themeEntity);
			} else {
				return null;
			}
		} else {
			portalEntity.setThemeId(0);
			portalEntity.setThemeEntity(null);
		}
		
		return portalEntity;
	}
	
	/**
	 * Returns the layout row for a non-zero ID and null for 0. A non-zero ID with no row throws
	 * NullPointerException, which setPortalLayout and setRequestLayout catch and turn into a null
	 * return.
	 */
	private LayoutEntity setLayout(PortalEntity portalEntity, int layoutId) throws NullPointerException {
		// 0 means no layout
		if (layoutId != 0) {
			LayoutEntity layoutEntity = getLayoutEntity(layoutId);
			
			if (layoutEntity != null) {
				return layoutEntity;
			} else {
				throw new NullPointerException("LayoutEntity not found for ID " + layoutId);
			}
		}
		
		return null;
	}
	
	
	private PortalEntity setPortalLayout(PortalEntity portalEntity, int layoutId) {
		try {
			// The layout ID is set before the lookup, so after a failed lookup the entity already
			// carries the unknown ID; callers then skip save so it is not stored.
			portalEntity.setPortalLayoutId(layoutId);
			LayoutEntity layoutEntity = setLayout(portalEntity, layoutId);
			portalEntity.setPortalLayoutEntity(layoutEntity);
		} catch (NullPointerException e) {
			return null;
		}
		return portalEntity;
	}
	
	private PortalEntity setRequestLayout(PortalEntity requestEntity, int layoutId) {
		try {
			// Same order as setPortalLayout: the request layout ID is set first and the null
			// return on a missing layout tells the caller not to save.
			requestEntity.setRequestLayoutId(layoutId);
			LayoutEntity layoutEntity = setLayout(requestEntity, layoutId);
			requestEntity.setRequestLayoutEntity(layoutEntity);
		} catch (NullPointerException e) {
			return null;
		}
		
		return requestEntity;
	}
	
	private Portal convertToPortal(PortalEntity portalEntity) {
		return new Portal(portalEntity, applicationProperties);
	}
	
	/**
	 * Each theme or layout that is present is paired with its version row for its latest version
	 * number; absent ones stay null in the built Portal.
	 */
	private Portal convertToPortal(PortalEntity portalEntity, ThemeEntity themeEntity, LayoutEntity portalLayoutEntity, LayoutEntity requestLayoutEntity) {
		ThemeVersionEntity themeVersionEntity = null;
		LayoutVersionEntity portalLayoutVersionEntity = null;
		LayoutVersionEntity requestLayoutVersionEntity = null;
		
		if (themeEntity != null) {
			themeVersionEntity = getThemeVersionEntity(themeEntity.getID(), themeEntity.getLatestVersionNumber());
		}
		
		if (portalLayoutEntity != null) {
			portalLayoutVersionEntity = getLayoutVersionEntity(portalLayoutEntity.getID(), portalLayoutEntity.getLatestVersionNumber());
		}
		
		if (requestLayoutEntity != null) {
			requestLayoutVersionEntity = getLayoutVersionEntity(requestLayoutEntity.getID(), requestLayoutEntity.getLatestVersionNumber());
		}
		
		return new Portal(portalEntity, themeEntity, themeVersionEntity, portalLayoutEntity, portalLayoutVersionEntity,
				requestLayoutEntity, requestLayoutVersionEntity, applicationProperties);
		
	}
	
	@Override
	public List<Portal> getPortals() {
		final List<Portal> portals = new ArrayList<>();
		
		// ao.stream calls onRowRead once per row, and each row makes its own theme and layout
		// lookups, plus a version lookup for each one found.
		ao.stream(PortalEntity.class, new EntityStreamCallback<PortalEntity, Integer>() {
			@Override
			public void onRowRead(PortalEntity portalEntity) {
				portals.add(convertToPortal(portalEntity,
						getThemeEntity(portalEntity.getThemeId()),
						getLayoutEntity(portalEntity.getPortalLayoutId()),
						getLayoutEntity(portalEntity.getRequestLayoutId()))
						);
			}
		});
		return portals;
	}
	
	@Override
	public List<Portal> getPortalsWithoutRelations() {
		final List<Portal> portals = new ArrayList<>();
		
		ao.stream(PortalEntity.class, new EntityStreamCallback<PortalEntity, Integer>() {
			@Override
			public void onRowRead(PortalEntity portalEntity) {
				// No theme or layout lookups are made here, so this list is cheaper to build than
				// getPortals.
				portals.add(convertToPortal(portalEntity));
			}
		});
		return portals;
	}

	@Override
	public Portal getPortal(int id) {
		PortalEntity portalEntity = getPortalEntity(id);
		return portalEntity != null ? convertToPortal(portalEntity) : null;
	}
	
	@Override
	public Portal getPortalWithServiceDeskId(int serviceDeskId) {
		PortalEntity portalEntity = getPortalEntityForServiceDeskId(serviceDeskId);
		return portalEntity != null ? convertToPortal(portalEntity) : null;
	}
	
	@Override
	public Portal getPortalWithPortalId(int portalId) {
		PortalEntity portalEntity = getPortalEntityForPortalId(portalId);
		return portalEntity != null ? convertToPortal(portalEntity) : null;
	}
	
	@Override
	public Portal getPortalWithPortalLayoutId(int portalLayoutId) {
		PortalEntity portalEntity = getPortalEntityForPortalLayoutId(portalLayoutId);
		return portalEntity != null ? convertToPortal(portalEntity) : null;
	}
	
	@Override
	public List<Portal> getPortalsForTheme(int themeId) {
		List<Portal> portals = new ArrayList<>();
		// Every portal using the theme is returned in its plain form, without theme or layout
		// rows.
		PortalEntity[] portalEntities = ao.find(PortalEntity.class, 
				Query.select().where("THEME_ID = ?", themeId));
		
		for (PortalEntity portalEntity : portalEntities) {
			portals.add(convertToPortal(portalEntity));
		}
		
		return portals;
	}

	@Override
	public Portal addPortal(Portal portal) throws SQLException, UniqueConstraintException {
		// Example: if a row already holds service desk ID 7, adding a portal for desk 7 throws
		// UniqueConstraintException before any row is created.
		PortalEntity portalEntity = getPortalEntityForServiceDeskId(portal.getServiceDeskId());
		
		if (portalEntity == null) {
			// The service desk ID is given as a DBParam so it is part of the insert itself.
			portalEntity = ao.create(PortalEntity.class, new DBParam("SERVICE_DESK_ID", portal.getServiceDeskId()));
		} else {
			throw new UniqueConstraintException("There is already a Portal for the given ServiceDeskId");
		}
		
		portalEntity.setPortalId(portal.getPortalId());
		// The chain stops at the first failure. Example: theme ID 5 with no theme row makes
		// setTheme return null, the layouts are not checked, and the freshly created row is
		// deleted so a failed add leaves no partial portal.
		if (setTheme(portalEntity, portal) == null
				|| setPortalLayout(portalEntity, portal.getPortalLayoutId()) == null
				|| setRequestLayout(portalEntity, portal.getRequestLayoutId()) == null) {
			ao.delete(portalEntity);
			return null;
		} 
		
		portalEntity.save();
		
		return convertToPortal(portalEntity);
	}
	
	@Override
	public Portal savePortal(Portal portal) {
		// The lookup uses the row ID from getEntityId, which is separate from the portal ID stored
		// on the row.
		PortalEntity portalEntity = getPortalEntity(portal.getEntityId());
		
		// the row must be the portal of the desk that is saved
		if (portalEntity != null && portalEntity.getServiceDeskId() == portal.getServiceDeskId()) {	
			portalEntity.setPortalId(portal.getPortalId());
			
			// On any failed lookup nothing is saved and null is returned, so the row keeps its
			// stored values.
			if (setTheme(portalEntity, portal) == null
					|| setPortalLayout(portalEntity, portal.getPortalLayoutId()) == null
					|| setRequestLayout(portalEntity, portal.getRequestLayoutId()) == null) {
				return null;
			} 

			portalEntity.save();
			
			return convertToPortal(portalEntity);
		}
		
		return null;
	}
	
	@Override
	public Portal deletePortal(int id) {
		PortalEntity portalEntity = getPortalEntity(id);
		
		if (portalEntity != null) {
			// The Portal is built before the delete so the caller receives the values the row
			// held.
			Portal portal = convertToPortal(portalEntity);
			ao.delete(portalEntity);
			return portal;
		}
		
		return null;
	}

	@Override
	public List<Integer> getPortalIdsForServiceDeskIds(List<Integer> serviceDeskIds) {
		// An empty list returns early, since it would otherwise produce the invalid clause IN ().
		if (serviceDeskIds.size() == 0) {
			return new ArrayList<>();
		}

		// Example: desk IDs 3, 8 and 12 give "?, ?, ?", and the IDs are bound as parameters to
		// SERVICE_DESK_ID IN (?, ?, ?).
		String placeholderCommaList = Joiner.on(", ").join(
				Iterables.transform(serviceDeskIds, Functions.constant("?")));
		Object[] serviceDeskIdArray = Iterables.toArray(serviceDeskIds, Object.class);

		PortalEntity[] portalEntities = ao.find(PortalEntity.class,
				Query.select().where("SERVICE_DESK_ID IN (" + placeholderCommaList + ")", serviceDeskIdArray));

		List<PortalEntity> portals = Arrays.asList(portalEntities);

		// Desks with no portal row add nothing, and the result follows the order rows come back
		// in, which need not match the input order.
		return portals.stream().map(PortalEntity::getPortalId).collect(Collectors.toList());
	}
}
