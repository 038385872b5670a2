/*
 * Serves the JSON client configuration for the default site, a named site, a portal, a category
 * and the service desk, all through anonymous-allowed GET endpoints. The first four look up their
 * target and ask RefinedPermissionManager whether the current user, which may be null, may view
 * it. If not, they answer 401. ClientManager then builds the client, told whether the user holds
 * the global ADMINISTER permission, and the plugin licence state is stamped on it before
 * serialization; a null client yields 404. The service desk endpoint skips the view check.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.CategoryManager;
import com.jalvazo.jira.servicedesk.refinedtheme.clients.Client;
import com.jalvazo.jira.servicedesk.refinedtheme.clients.ClientManager;
import com.jalvazo.jira.servicedesk.refinedtheme.clients.JSDClient;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.SiteManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("client")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class ClientResource extends AbstractResource {

	private ClientManager clientManager;
	private GlobalPermissionManager globalPermissionManager;
	private SiteManager siteManager;
	private CategoryManager categoryManager;
	private RefinedPermissionManager refinedPermissionManager;
	private PortalManager portalManager;
	
    // All collaborators arrive through the constructor; the licence manager goes to the parent,
    // whose inherited methods supply getLoggedInUser, isValidLicense and isEvaluationLicense.
    public ClientResource(ClientManager clientManager, GlobalPermissionManager globalPermissionManager, PluginLicenseManager pluginLicenseManager, RefinedPermissionManager refinedPermissionManager, SiteManager siteManager, CategoryManager categoryManager, PortalManager portalManager){    
    	super(pluginLicenseManager);
    	this.clientManager = clientManager;
    	this.globalPermissionManager = globalPermissionManager;
    	this.refinedPermissionManager = refinedPermissionManager;
    	this.siteManager = siteManager;
    	this.categoryManager = categoryManager;
    	this.portalManager = portalManager; 
    }
    
    
    @GET
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/site")
    public Response getSiteClient() {
    	Site site = siteManager.getDefaultSite();
    	
    	// Refuses when an anonymous caller is not allowed anonymous viewing of the site, and also
    	// whenever isUserAllowedToViewSite is false; that second test also runs for anonymous
    	// callers, with a null user.
    	if ((getLoggedInUser() == null && !refinedPermissionManager.isUserAllowedToViewSiteAnonymously(site)) || !refinedPermissionManager.isUserAllowedToViewSite(site, getLoggedInUser()))
    		return Response.status(Status.UNAUTHORIZED).build();
    	
		// The site key is passed as null here rather than the default site's key; the boolean is
		// true only for global administrators.
		Client client = clientManager.getClientForSite(null, globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()));
		if (client != null) {
			// Licence validity and evaluation state are set on the returned client object itself,
			// so the response carries them.
			client.setIsLicenseValid(isValidLicense());
			client.setIsEvaluationLicense(isEvaluationLicense());
		}
        return client != null ? Response.ok(client).build() : Response.status(Status.NOT_FOUND).build();
    }
    
    @GET
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/site/{siteKey}")
    public Response getSiteClient(@PathParam("siteKey")  String siteKey) {
    	// Whatever getSite returns for the key, including null, goes unchecked into the permission
    	// tests.
    	Site site = siteManager.getSite(siteKey);
    	
    	if ((getLoggedInUser() == null && !refinedPermissionManager.isUserAllowedToViewSiteAnonymously(site)) || !refinedPermissionManager.isUserAllowedToViewSite(site, getLoggedInUser()))
    		return Response.status(Status.UNAUTHORIZED).build();
    	
		Client client = clientManager.getClientForSite(siteKey, globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()));
		if (client != null) {
			client.setIsLicenseValid(isValidLicense());
			client.setIsEvaluationLicense(isEvaluationLicense());
		}
        return client != null ? Response.ok(client).build() : Response.status(Status.NOT_FOUND).build();
    }
    
    @GET
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/portal/{portalId}")
    public Response getPortalClient(@PathParam("portalId")  int portalId) {
    	Portal portal = portalManager.getPortalWithPortalId(portalId);
    	
    	ApplicationUser user = getLoggedInUser();
    	
    	// When no portal record exists for the id, one is created for the current user, so this
    	// GET can write a portal; 401 follows if creation also yields null.
    	if (portal == null)
    		portal = portalManager.createPortalForPortalId(portalId, user);
    	
    	if (portal == null || !refinedPermissionManager.isUserAllowedToViewPortal(portal, user))
    		return Response.status(Status.UNAUTHORIZED).build();
    	
		Client client = clientManager.getClientForPortal(portalId, globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user));
		if (client != null) {
			client.setIsLicenseValid(isValidLicense());
			client.setIsEvaluationLicense(isEvaluationLicense());
		}
        return client != null ? Response.ok(client).build() : Response.status(Status.NOT_FOUND).build();
    }
    
    @GET
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/category/{categoryKey}")
    public Response getCategoryClient(@PathParam("categoryKey") String categoryKey) {
    	Category category = categoryManager.getCategory(categoryKey);
    	
    	// Unlike the site endpoints there is no separate anonymous test; this category check alone
    	// decides, with a null user for anonymous callers.
    	if (!refinedPermissionManager.isUserAllowedToViewCategory(category, getLoggedInUser()))
    		return Response.status(Status.UNAUTHORIZED).build();
    	
		Client client = clientManager.getClientForCategory(categoryKey, globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()));
		if (client != null) {
			client.setIsLicenseValid(isValidLicense());
			client.setIsEvaluationLicense(isEvaluationLicense());
		}
        return client != null ? Response.ok(client).build() : Response.status(Status.NOT_FOUND).build();
    }
    
    @GET
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/jsd")
    public Response getJsdClient() {
		// No view check is made; the manager receives only whether a user is logged in, and no
		// licence flags are set on this client type.
		JSDClient client = clientManager.getJSDClient(getLoggedInUser() != null);
        return client != null ? Response.ok(client).build() : Response.status(Status.NOT_FOUND).build();
    }
    
    
}
