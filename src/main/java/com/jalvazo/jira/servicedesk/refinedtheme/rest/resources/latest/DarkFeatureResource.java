/*
 * Lets global administrators list, create and delete dark feature entries through
 * DarkFeatureManager. Every endpoint first checks the global ADMINISTER permission and answers 401
 * otherwise, before it reads any input.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures.DarkFeature;
import com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures.DarkFeatureManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("dark-feature")
@Consumes({MediaType.APPLICATION_JSON})
public class DarkFeatureResource extends AbstractResource {

	private DarkFeatureManager darkFeatureManager;
	private GlobalPermissionManager globalPermissionManager;

	public DarkFeatureResource(PluginLicenseManager pluginLicenseManager, DarkFeatureManager darkFeatureManager, GlobalPermissionManager globalPermissionManager) {
		
		super(pluginLicenseManager);
		this.darkFeatureManager = darkFeatureManager;
		this.globalPermissionManager = globalPermissionManager;
	}
	
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDarkFeatures() {
		
		if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
    		return Response.status(Status.UNAUTHORIZED).build();
		
		return Response.ok(darkFeatureManager.getDarkFeatures()).build();
	}
	
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createDarkFeature(DarkFeature darkFeature) {
		
		if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
    		return Response.status(Status.UNAUTHORIZED).build();
		
		// A missing JSON body is rejected with 400; otherwise the manager's return value from
		// saving becomes the response body.
		if (darkFeature == null)
    		return Response.status(Status.BAD_REQUEST).build();
		
		return Response.ok(darkFeatureManager.saveDarkFeature(darkFeature)).build();
	}
	
	// The id path segment is bound to an int, so a non-numeric id is refused by the JAX-RS runtime
	// before this method runs.
	@DELETE
	@Path("/{id}")
	public Response deleteDarkFeature(@PathParam("id") int id) {
		
		if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
    		return Response.status(Status.UNAUTHORIZED).build();
		
		// The manager returns the removed feature, or null when nothing had that id, which becomes
		// 404; success returns an empty 200.
		DarkFeature darkFeature = darkFeatureManager.deleteDarkFeature(id);

		if (darkFeature == null)
			return Response.status(Status.NOT_FOUND).build();
			
		return Response.ok().build();	
	}
	
}
