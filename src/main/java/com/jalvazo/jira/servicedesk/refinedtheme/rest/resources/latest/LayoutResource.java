/*
 * Exposes create, read, update and delete for layouts, their images and their saved versions,
 * guarded by the current user's rights. Listing layouts needs the global ADMINISTER permission,
 * and so does creating one that belongs to no service desk. Every per-layout endpoint goes through
 * canEditLayout, which also lets portal editors manage the layout their portal uses. Request
 * bodies arrive as raw strings and are mapped to Layout with a shared Jackson ObjectMapper, so a
 * malformed body surfaces as an IOException that the handlers turn into 400. Manager results that
 * come back null mostly become 404.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutManager;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutVersion;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.Image;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;

@Path("layout")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class LayoutResource extends AbstractResource {

	private LayoutManager layoutManager;
	private GlobalPermissionManager globalPermissionManager;
	// Created once in the constructor and reused by every request this instance handles.
	private ObjectMapper objectMapper;
	private PortalManager portalManager;
	
	public LayoutResource(LayoutManager layoutManager, GlobalPermissionManager globalPermissionManager, PluginLicenseManager pluginLicenseManager, PermissionManager permissionManager, ServiceDeskManager serviceDeskManager, PortalManager portalManager) {
		
		super(pluginLicenseManager, serviceDeskManager, permissionManager);
		this.layoutManager = layoutManager;
		this.globalPermissionManager = globalPermissionManager;
		this.portalManager = portalManager;
		objectMapper = new ObjectMapper();
	}
	
	// Portal layouts follow the portal's edit rights; other layouts need a global admin.
	public boolean canEditLayout(int layoutId) {
		boolean authed = false;
		// A portal is found only when this id is the layout some portal uses; its service desk id
		// then decides via the inherited canEditPortal. Any other id, including one matching no
		// layout, falls back to the global admin check.
		Portal portal = portalManager.getPortalWithPortalLayoutId(layoutId);

		if (portal != null) {
			authed = canEditPortal(portal.getServiceDeskId());
		} else {
			authed = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser());
		}

		return authed;
	}
	
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getLayouts() {
		if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			return Response.ok(layoutManager.getLayouts()).build();
		}
    }
    
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/")
    public Response getLayout(@PathParam("id") int id) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			Layout layout = layoutManager.getLayout(id);
	        return layout != null ? Response.ok(layout).build() : Response.status(Status.NOT_FOUND).build();
		}
    }
    
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    public Response addLayout(@QueryParam("serviceDeskId") int serviceDeskId, String layout) {
		// serviceDeskId is an int query parameter, so it is 0 when absent; a positive value needs
		// edit rights on that service desk, anything else needs a global admin.
		if (serviceDeskId > 0) {
			if (!canEditPortal(serviceDeskId))
				return Response.status(Status.UNAUTHORIZED).build();
		} else if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		

        if (layout != null) {
            try {
                // A parse failure is only printed and then falls through to the 400 below, as a
                // null body does.
                Layout mappedLayout = objectMapper.readValue(layout, Layout.class);
                return Response.ok(layoutManager.addLayout(mappedLayout, getLoggedInUser())).build();
	        } catch (IOException e) {
				e.printStackTrace();
			}
        }
        return Response.status(Status.BAD_REQUEST).build();	
        
    }
    
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/")
    public Response saveLayout(@PathParam("id") int id, String layout) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
	        if (layout != null) {
	            try {
	                Layout mappedLayout = objectMapper.readValue(layout, Layout.class);
	                
	                // The id inside the body must match the path id, so a body cannot overwrite a
	                // different layout than the one checked; a mismatch gives 400, and a null save
	                // result gives 404.
	                if (id != mappedLayout.getId())
	                	return Response.status(Status.BAD_REQUEST).build();
	                
	                Layout savedLayout = layoutManager.saveLayout(mappedLayout, getLoggedInUser());
	                return savedLayout != null ? Response.ok(savedLayout).build() : Response.status(Status.NOT_FOUND).build();
		        } catch (IOException e) {
					e.printStackTrace();
				}	                
	        }
	        
	        return Response.status(Status.BAD_REQUEST).build();		
		}
    }
    
    @DELETE
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/")
    public Response deleteLayout(@PathParam("id") int id) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			try {
				// A UniqueConstraintException from the manager maps to 403 and any other failure
				// to 500; a null result for an unknown id maps to 404.
				Layout layout = layoutManager.deleteLayout(id);
				return layout != null ? Response.ok(layout).build() : Response.status(Status.NOT_FOUND).build();
			} catch (UniqueConstraintException e) {
				e.printStackTrace();
				return Response.status(Status.FORBIDDEN).build();
			} catch (Exception e) {
				e.printStackTrace();
				return Response.serverError().build();
			}
		}
    }
    
    
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/image/{imageId}")
    public Response getLayoutImage(@PathParam("id") int id, @PathParam("imageId") String imageId) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			Image image = layoutManager.getLayoutImage(id, imageId);
			if (image != null)
				image.setUrl("/plugins/servlet/desk/resource/layouts/" + id + "/images/" + StringEscapeUtils.escapeHtml(image.getName()));
	        return image != null ? Response.ok(image).build() : Response.status(Status.NOT_FOUND).build();
		}
    }
    
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/image")
    public Response getLayoutImages(@PathParam("id") int id) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			List<Image> images = layoutManager.getLayoutImages(id);
			
			if (images != null) {
				for(Image image : images) {
					// Each URL is built from the layout id and the image name as stored; a null
					// list becomes 404 while an empty list returns 200 with no entries.
					image.setUrl("/plugins/servlet/desk/resource/layouts/" + id + "/images/" + image.getName());
				}
			}
			
	        return images != null ? Response.ok(images).build() : Response.status(Status.NOT_FOUND).build();
		}
    }
    
    @DELETE
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/image/{imageId}")
    public Response deleteLayoutImage(@PathParam("id") int id, @PathParam("imageId") String imageId) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			try {
				// An IOException raised while deleting becomes 500; a null image, when nothing
				// matched, becomes 404.
				Image image = layoutManager.deleteLayoutImage(id, imageId);
				return image != null ? Response.ok(image).build() : Response.status(Status.NOT_FOUND).build();
			} catch (IOException e) {
				e.printStackTrace();
				return Response.serverError().build();
			}
		}
    }
    
	@GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/version")
    public Response getLayoutVersions(@PathParam("id") int id, @QueryParam("start") int start) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			// start is 0 when the query parameter is absent and is passed to the manager
			// unchanged; there is no 404 branch, so the manager's result is always returned with
			// 200.
			return Response.ok(layoutManager.getLayoutVersions(id, start)).build();
		}
    }
    
	@GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/version/{versionNumber}/")
    public Response getLayoutVersion(@PathParam("id") int id, @PathParam("versionNumber") int versionNumber) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			// A null version, for an unknown layout or version number, becomes 404.
			LayoutVersion layout = layoutManager.getLayoutVersion(id, versionNumber);
	        return layout != null ? Response.ok(layout).build() : Response.status(Status.NOT_FOUND).build();
		}
    }
    
    @DELETE
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/version/{versionNumber}/")
    public Response deleteLayoutVersion(@PathParam("id") int id, @PathParam("versionNumber") int versionNumber) {
		if (!canEditLayout(id)) {
			return Response.status(Status.UNAUTHORIZED).build();
		} else {
			Layout layout = layoutManager.getLayout(id);
			// The latest version cannot be deleted
			if (layout != null && layout.getLatestVersionNumber() == versionNumber)
				return Response.status(405).build();
			
			LayoutVersion layoutVersion = layoutManager.deleteLayoutVersion(id, versionNumber);
			return layoutVersion != null ? Response.ok(layoutVersion).build() : Response.status(Status.NOT_FOUND).build();
		}
    }
}
