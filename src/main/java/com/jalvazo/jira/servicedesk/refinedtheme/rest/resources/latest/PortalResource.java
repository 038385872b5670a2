/*
 * Serves portal settings keyed by service desk id. Global admins can list all portals, and a
 * single portal can be read or saved by users who pass the inherited portal edit check. Any
 * logged-in user can also map a project key to its service desk id. Save bodies are raw JSON
 * strings mapped to Portal with a per-instance Jackson ObjectMapper, and manager exceptions are
 * translated into HTTP status codes.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.io.IOException;
import java.sql.SQLException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.map.ObjectMapper;

@Path("portal")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class PortalResource extends AbstractResource {

	private PortalManager portalManager;
	private GlobalPermissionManager globalPermissionManager;
	private ObjectMapper objectMapper;
	private ProjectManager projectManager;
	private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;
	
	// The service desk and permission managers go to the parent alongside the licence manager; the
	// project manager and compatibility helper serve only the project lookup.
	public PortalResource(PortalManager portalManager, GlobalPermissionManager globalPermissionManager, PluginLicenseManager pluginLicenseManager, ProjectManager projectManager, ServiceDeskManager serviceDeskManager, PermissionManager permissionManager, ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper) {
		super(pluginLicenseManager, serviceDeskManager, permissionManager);
		this.portalManager = portalManager;
		this.globalPermissionManager = globalPermissionManager;
		objectMapper = new ObjectMapper(); 
		this.projectManager = projectManager;
		this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
	}

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getPortals() {
		if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			return Response.ok(portalManager.getPortals()).build();
		}
    }
    
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/")
    public Response getPortal(@PathParam("id") int serviceDeskId) {
    	// An id of 0 is answered with 404 without any lookup.
    	if (serviceDeskId != 0) {
    		Portal portal = portalManager.getPortalWithServiceDeskId(serviceDeskId);
    		
    		// Existence is checked before permission, so an unknown id returns 404 to any caller,
    		// while an existing portal the user may not edit returns 401.
    		if (portal == null) {
    			return Response.status(Status.NOT_FOUND).build();
    		} else if (!canEditPortal(serviceDeskId)) {
    			return Response.status(Status.UNAUTHORIZED).build();
    		} else {
    			if (portal != null) {
    				// The theming flag is computed by the manager and copied onto the portal
    				// object before it is serialized.
    				portal.setIsThemingActivated(portalManager.isThemingActivated(portal));
    		        return Response.ok(portal).build();
    			} else {
    		        return Response.status(Status.NOT_FOUND).build();
    			}
    		}
    	}
        return Response.status(Status.NOT_FOUND).build();
    }
    
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/")
    public Response savePortal(@PathParam("id") int serviceDeskId, String portalJson) {
		if (!canEditPortal(serviceDeskId)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			if (portalJson != null) {
	            try {
					Portal portal = objectMapper.readValue(portalJson, Portal.class);
					// The body's serviceDeskId must equal the path id; on mismatch nothing is
					// saved and the method falls through to 400.
					if (portal.getServiceDeskId() == serviceDeskId) {
						Portal savedPortal = portalManager.savePortal(portal, getLoggedInUser());
						return savedPortal != null ? Response.ok(savedPortal).build() : Response.status(Status.NOT_FOUND).build();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					return Response.status(Status.INTERNAL_SERVER_ERROR).build();
				} catch (UniqueConstraintException e) {
					e.printStackTrace();
					return Response.status(Status.FORBIDDEN).build();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return Response.status(Status.BAD_REQUEST).build();
		}
    }
    
	@GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/get-service-desk-id-from-project")
    public Response getServiceDeskIdFromProject(@QueryParam("key") String key) {
		// Any logged-in user may call this; only anonymous callers get 401.
		if (getLoggedInUser() == null) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			if (key != null) {
				// Looks up the project by its current key; an unknown key and a project with no
				// service desk both give 404, while a missing key gives 400.
				Project project = projectManager.getProjectByCurrentKey(key);
				if (project != null) {
					ServiceDesk serviceDesk = serviceDeskCompatibilityHelper.getServiceDeskForProject(getLoggedInUser(), project);
					if (serviceDesk != null)
						return Response.ok(serviceDesk.getId()).build();
					return Response.status(Status.NOT_FOUND).build();
				}
				return Response.status(Status.NOT_FOUND).build();
			}

			return Response.status(Status.BAD_REQUEST).build();
		}
    }
    
}
