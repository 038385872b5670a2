/*
 * Declares portal data access: listing portals with or without relations, finding one by its own
 * id, service desk id, portal id, layout id or theme, and adding, saving or deleting portals.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.sql.SQLException;
import java.util.List;

import net.java.ao.schema.NotNull;

@Transactional
public interface PortalService {
    @NotNull
    public List<Portal> getPortals();
    public @NotNull List<Portal> getPortalsWithoutRelations();
    public Portal getPortal(int id);
    public Portal getPortalWithServiceDeskId(int serviceDeskId);
    public Portal getPortalWithPortalId(int portalId);
    public Portal getPortalWithPortalLayoutId(int portalLayoutId);
    public List<Portal> getPortalsForTheme(int themeId);
    /**
     * Unlike savePortal, adding declares SQL and unique-constraint failures, which callers must
     * handle or rethrow.
     */
    public Portal addPortal(Portal portal) throws SQLException, UniqueConstraintException;
    public Portal savePortal(Portal portal);
    public Portal deletePortal(int id);
    public List<Integer> getPortalIdsForServiceDeskIds(List<Integer> serviceDeskIds);
}
