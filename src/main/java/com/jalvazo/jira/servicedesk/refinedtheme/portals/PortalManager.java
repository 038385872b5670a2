/*
 * Declares portal lookups by service desk id, portal id or portal layout id, saving and creating
 * portals for a user, the theming check, and mapping service desk ids to portal ids.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.portals;

import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.sql.SQLException;
import java.util.List;

import net.java.ao.schema.NotNull;

public interface PortalManager {

    @NotNull List<Portal> getPortals();

    @NotNull List<Portal> getPortalsWithoutRelations();

    Portal getPortalWithServiceDeskId(int serviceDeskId);

    Portal getPortalWithPortalId(int portalId);
    
    Portal getPortalWithPortalLayoutId(int portalLayoutId);
    
    /**
     * Can fail with a SQLException or a UniqueConstraintException, both checked, so callers must
     * handle them.
     */
    Portal savePortal(Portal portal, ApplicationUser loggedInUser) throws SQLException, UniqueConstraintException;

    boolean isThemingActivated(Portal portal);

    List<Portal> getPortalsWithTheming();

    Portal createPortalForPortalId(int portalId, ApplicationUser loggedInUser);

    List<Integer> getPortalIdsForServiceDeskIds(List<Integer> serviceDeskIds);
}
