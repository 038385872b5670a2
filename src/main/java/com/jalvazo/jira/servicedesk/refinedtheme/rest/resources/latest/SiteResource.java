package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.Site;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.SiteManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.FileUploadManager;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * REST back-end site to interact with {@code Site} data.
 */
@Path("site")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class SiteResource extends AbstractResource
{
    private SiteManager siteManager;
    private GlobalPermissionManager globalPermissionManager;
    private RefinedPermissionManager permissionManager;
    private FileUploadManager fileUploadManager;

    /**
     * Constructor for SiteResource class.
     * @param pluginLicenseManager The plugin license manager
     * @param siteManager The site manager
     * @param globalPermissionManager The global permission manager
     * @param permissionManager The permission manager
     * @param fileUploadManager The file upload manager
     */
    public SiteResource(PluginLicenseManager pluginLicenseManager, SiteManager siteManager,
						GlobalPermissionManager globalPermissionManager, RefinedPermissionManager permissionManager,
						FileUploadManager fileUploadManager)
    {
    	super(pluginLicenseManager);
        this.siteManager = siteManager;
        this.globalPermissionManager = globalPermissionManager;
        this.permissionManager = permissionManager;
        this.fileUploadManager = fileUploadManager;
    }

    /**
     * Gets a list of sites for the current user.
     * @return a list of sites
     */
    @GET
    @AnonymousAllowed
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSites()
    {
        // Anonymous callers are allowed; which sites a null user gets is decided by the permission
        // manager.
        return Response.ok(this.permissionManager.getSitesForUser(getLoggedInUser())).build();
    }

    /**
     * Creates a new site.
     * @param site the new site to create
     * @return a newly created site
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response createSite(Site site)
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Validate site
        if (site == null)
        {
            // Only a missing body is rejected; the site is otherwise passed to saveSite as sent.
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        //Create site
        return Response.ok(this.siteManager.saveSite(site)).build();
    }

    /**
     * Gets a site by id.
     * @param id the id of the site
     * @return a site with the provided id or a not found status
     */
    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSite(@PathParam("id") int id)
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Get Site
        Site site = this.siteManager.getSite(id);

        return site == null ?
                Response.status(Response.Status.NOT_FOUND).build() :
                Response.ok(site).build();
    }

    /**
     * Gets a site by key.
     * @param key the key of the site
     * @return a site with the provided key or an empty site if not found
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{key}/exists")
    public Response getSiteByKey(@PathParam("key") String key)
    {
        // Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
		{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
		}

        // Get Site
        Site site = this.siteManager.getSite(key);
        // This always answers 200; an unused key gives an empty Site, not 404, so callers must
        // judge existence from the returned fields.
        site = site == null ? new Site() : site; // Return an empty site instead of null
        return Response.ok(site).build();
    }

    /**
     * Gets the default site.
     * @return the default site
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/default-site")
    public Response getDefaultSite()
    {
        // Check if user is allowed
        if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Get Site
        Site site = this.siteManager.getDefaultSite();
        // An unset default site also gives an empty Site with 200.
        site = site == null ? new Site() : site; // Return an empty site instead of null
        return Response.ok(site).build();
    }

    /**
     * Saves the site properties.
     * @param id the id of the site
     * @param site the site object
     * @return the updated site object
     */
    @PUT
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveSite(
            @PathParam("id") int id,
            Site site)
    {
        // Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
    	{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
    	}

    	// Check if site exists
    	if(this.siteManager.getSite(id) == null || site == null)
    	{
    		// An unknown id and a missing body both give 404, not 400.
    		return Response.status(Response.Status.NOT_FOUND).build();
    	}

        //Update site
        site.setId(id);
        // The path id overrides any id in the body, so the update is applied to the site the path
        // names.
        return Response.ok(this.siteManager.saveSite(site)).build();
    }

    /**
     * Deletes the logo image of a site.
     * @param id the id of the site
     * @param site the site object holding the logo name
     * @return a Http Status
     */
    @PUT
    @Path("/{id}/deleteLogo")
    public Response deleteLogo(
            @PathParam("id") int id,
            Site site)
    {
        // Check if user is allowed
        if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Check if site has a logo
        if(StringUtils.isBlank(site.getLogoName()))
        {
            // A blank logo name gives 404 without touching any stored file.
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Delete logo
        try
        {
            // Example: id 4 and logo "logo.png" give "/refinedtheme-jsd/sites/4/images/logo.png".
            // The site id is not checked to exist.
            this.fileUploadManager.deleteImage("/refinedtheme-jsd/sites/" + id + "/images/" + site.getLogoName());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // Success returns 200 with no body.
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Deletes a site.
     * @param id the id of the site
     * @return a Http Status
     */
    @DELETE
    @Path("/{id}")
    public Response deleteSite(@PathParam("id") int id)
    {
        // Check if user is allowed
        if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Check if site exists
        Site site = this.siteManager.getSite(id);
        if(site == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Delete Site
        this.siteManager.deleteSite(site);
        // Success returns 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
