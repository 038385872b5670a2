/*
 * Stores permission records through ActiveObjects and answers group-membership questions for Jira
 * users. getPermission, savePermission and deletePermission all find their row by ID through
 * getPermissionEntity, so a save updates the matching row in place or creates a new one when no
 * row has that ID. getUserGroupsInList reads a user's group names from Jira's UserUtil, and the
 * list it returns is the form isUserInGroup takes to test against a semicolon-separated string of
 * group names.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import net.java.ao.Query;

public class ActivePermissionService implements PermissionService {
	public ActiveObjects ao;
	private UserUtil userUtil;
	
	public ActivePermissionService(ActiveObjects ao) {
		this.ao = ao;
		// UserUtil is fetched once from ComponentAccessor when the service is built and reused by
		// every later group lookup.
		userUtil = ComponentAccessor.getUserUtil();
	}
	
	@Override
	public RefinedPermission getPermission(int id) {
		RefinedPermissionEntity entity = getPermissionEntity(id);
		if (entity != null) {
			return new RefinedPermission(entity);
		}
		
		return null;
	}

	@Override
	public RefinedPermissionEntity savePermission(RefinedPermission refinedPermission) {
		// When no row has this ID a new row is created, and it gets the ID ActiveObjects assigns
		// rather than the ID on the passed permission.
		RefinedPermissionEntity entity = getPermissionEntity(refinedPermission.getId());
		
		if (entity == null) {
			entity = ao.create(RefinedPermissionEntity.class);
		}
		
		entity.setPermissionType(refinedPermission.getType());
		entity.setGroups(refinedPermission.getGroups());
		entity.save();
		
		return entity;
	}
	
	@Override
	public RefinedPermission deletePermission(RefinedPermission refinedPermission) {
		RefinedPermissionEntity entity = getPermissionEntity(refinedPermission.getId());
		
		if (entity != null) {
			ao.delete(entity);
			// Returns the argument it was given; null means no row had that ID and nothing was
			// deleted.
			return refinedPermission;
		}
		
		return null;
	}
	
	@Override
	public List<String> getUserGroupsInList(ApplicationUser user) {
		if (user == null) {
			// A null user yields null rather than an empty list, which isUserInGroup treats as a
			// user with no groups.
			return null;
		}
		
		SortedSet<String> userGroupNames = userUtil.getGroupNamesForUser(user.getUsername());
		return new ArrayList<>(userGroupNames);
	}
	
	@Override
	public boolean isUserInGroup(List<String> userGroups, String groupNames) {
		// the user has no groups
		if (userGroups == null) {
			return false;
		}
		
		// Example: "admins;agents" splits to admins and agents; with userGroups holding only
		// agents, the first name finds no match, the second does, and the loop stops with true.
		// Matching uses equals, so names must agree exactly, including case.
		String[] userGroupNames = groupNames.split(";");
		boolean hasGroup = false;

		for (String userGroup : userGroupNames) {
			String group = userGroups.stream()
					.filter(x -> x.equals(userGroup))
					.findFirst()
					.orElse(null);

			if (group != null) {
				hasGroup = true;
				break;
			}
		}
		
		return hasGroup;
	}
	
	private RefinedPermissionEntity getPermissionEntity(int id) {
		// Only the first matching row is used.
		RefinedPermissionEntity[] entities = ao.find(RefinedPermissionEntity.class,
				Query.select().where("ID = ?", id));
		
		if (entities.length > 0) {
			return entities[0];
		}
		
		return null;
	}

}
