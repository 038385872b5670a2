/*
 * Declares storage of view permissions and the group checks that site filtering relies on; each
 * call runs in an Active Objects transaction.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;

import java.util.List;

@Transactional
public interface PermissionService {
    RefinedPermission getPermission(int id);

    /**
     * Returns the stored entity, which ActiveSiteService links to a site.
     */
    RefinedPermissionEntity savePermission(RefinedPermission permission);

    RefinedPermission deletePermission(RefinedPermission permission);

    List<String> getUserGroupsInList(ApplicationUser user);

    boolean isUserInGroup(List<String> userGroups, String groupNames);
}
