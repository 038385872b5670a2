package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.fugue.Either;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.permission.ServiceDeskPermissionService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.RecommendedLink;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.RecommendedLinkManager;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.SiteManager;

import java.io.IOException;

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

import org.apache.commons.lang.StringUtils;

/**
 * REST back-end resource for recommend links.
 */
@Path("recommended-links")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class RecommendedLinksResource extends AbstractResource
{
    private RecommendedLinkManager recommendedLinkManager;
    private GlobalPermissionManager globalPermissionManager;
    private SettingManager settingManager;
    private ServiceDeskPermissionService serviceDeskPermissionService;
    private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;
    private SiteManager siteManager;
    private RefinedPermissionManager refinedPermissionManager;

    /**
     * Constructor for {@link com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest.RecommendedLinksResource}.
     * @param pluginLicenseManager the license manager
     * @param globalPermissionManager the global permission manager
     * @param settingManager the setting manager
     * @param serviceDeskPermissionService the service desk permission service
     * @param recommendedLinkManager the recommended link manager
     * @param serviceDeskCompatibilityHelper the service desk compatibility helper
     * @param siteManager the site manager
     * @param permissionManager the refined permission manager
     */
    public RecommendedLinksResource(PluginLicenseManager pluginLicenseManager,
                                    GlobalPermissionManager globalPermissionManager,
                                    SettingManager settingManager,
                                    ServiceDeskPermissionService serviceDeskPermissionService,
                                    RecommendedLinkManager recommendedLinkManager,
                                    ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper,
                                    SiteManager siteManager,
                                    RefinedPermissionManager permissionManager)
    {
        super(pluginLicenseManager);
        this.recommendedLinkManager = recommendedLinkManager;
        this.globalPermissionManager = globalPermissionManager;
        this.settingManager = settingManager;
        this.serviceDeskPermissionService = serviceDeskPermissionService;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
        this.siteManager = siteManager;
        this.refinedPermissionManager = permissionManager;
    }

    /**
     * Returns true if the logged-in user can edit links.
     * Site Admin or service desk agent can edit links.
     * @param serviceDeskId the service desk id
     * @param desk the service desk
     * @return true if the logged-in user can edit links
     */
    private boolean canEditLinks(int serviceDeskId, ServiceDesk desk)
    {
        // Check if user is administrator
        if(this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            // Administrators pass for every desk id, including 0.
            return true;
        }

        // User this is agent
        if(serviceDeskId != 0)
        {
            // The desk is non-null here because every caller returns 404 first when a non-zero id
            // fails to resolve.
            Either<AnError, Boolean> isAgent = this.serviceDeskPermissionService.isAgent(getLoggedInUser(), desk);
            // getOrNull gives null for an error result and Boolean.TRUE.equals treats null as
            // false, so any lookup error denies editing.
            return Boolean.TRUE.equals(isAgent.getOrNull());
        }

        // Id 0 marks a general link tied to no desk, so only administrators may edit it.
        return false;
    }

    /**
     * Gets the service desk object if configured
     * @param serviceDeskId the service desk id
     */
    private ServiceDesk getServiceDesk(int serviceDeskId)
    {
        // The lookup runs as the logged-in user, so null covers both a missing desk and one the
        // user cannot see; callers answer 404 for either.
        return this.serviceDeskCompatibilityHelper.getServiceDeskById(getLoggedInUser(), serviceDeskId);
    }

    /**
     * Creates a recommended link.
     * @param link the recommended link to create
     * @return the recommended link
     * @throws JSONException if unable to read/create json
     * @throws IOException if unable to read/create json
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response addRecommendedLink(RecommendedLink link) throws JSONException, IOException
    {
        // Check if service desk belong to us
        ServiceDesk desk = null;
        // The desk id comes from the request body, so it decides which desk's agent rights are
        // checked.
        int serviceDeskId = link.getServiceDeskId();

        if(serviceDeskId != 0)
        {
            // Get valid service desk
            desk = getServiceDesk(serviceDeskId);
            if(desk == null)
            {
                // This not-found answer comes before the rights check, so an unresolvable desk
                // gives 404 rather than 401.
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }

        // Only administrators, or agents of the resolved desk, reach the create call below.
        if(!canEditLinks(serviceDeskId, desk))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Create link
        this.recommendedLinkManager.addRecommendedLink(link);

        // Return the created link
        return Response.ok(link).build();
    }

    /**
     * Gets the recommended links.
     * @param serviceDeskIds a string of service desk id list, separated by commas
     * @return a list of recommended links
     * @throws JSONException if unble to read/create json
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @AnonymousAllowed
    public Response getRecommendedLinks(@QueryParam("serviceDeskIds") String serviceDeskIds) throws JSONException
    {
        // Not allow anonymous user if site not allow
        if(getLoggedInUser() == null &&
                !this.refinedPermissionManager.isUserAllowedToViewSiteAnonymously(this.siteManager.getDefaultSite()))
        {
            // Anonymous access is decided by the default site's setting, never by a particular
            // desk.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // If site is allowed, look for general links only
        if(getLoggedInUser() == null)
        {
            // Anonymous callers never use serviceDeskIds and only ever receive the desk id 0
            // links.
            return Response.ok(this.recommendedLinkManager.getRecommendedLinks(0)).build();
        }

        if (StringUtils.isBlank(serviceDeskIds))
        {
            // Null, empty or whitespace-only input returns the unfiltered list.
            return Response.ok(this.recommendedLinkManager.getRecommendedLinksInList()).build();
        }

        // Service desk id's separated by comma (,)
        String stringList[] = serviceDeskIds.split(",");
        // Example: "3,7" gives [3, 7]. Every entry must be a plain int; "3,,7" or "3, 7" makes
        // Integer.parseInt throw NumberFormatException.
        int[] integerList = new int[stringList.length];
        for (int i = 0; i < stringList.length; i++)
        {
            integerList[i] = Integer.parseInt(stringList[i]);
        }

        return Response.ok(this.recommendedLinkManager.getRecommendedLinksInList(integerList)).build();
    }


    /**
     * Updates a recommended link
     * @param linkId the id of the link to update
     * @param link the link to update
     * @return the recommended link
     * @throws JSONException if unable to parse json
     * @throws IOException if unable to parse json
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{linkId}")
    public Response updateRecommendedLink(@PathParam("linkId") int linkId, RecommendedLink link) throws JSONException, IOException
    {
        // The link at this id must belong to the desk whose rights are checked below
        RecommendedLink storedLink = this.recommendedLinkManager.getRecommendedLink(linkId);
        // A desk-id mismatch gets the same 404 as a missing link, so an update can never move a
        // link from one desk to another.
        if(storedLink == null || storedLink.getServiceDeskId() != link.getServiceDeskId())
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The path id overrides any id sent in the body.
        link.setId(linkId);

        // Check if service desk belong to us
        ServiceDesk desk = null;
        int serviceDeskId = link.getServiceDeskId();
        if(serviceDeskId != 0)
        {
            // Get valid service desk
            desk = getServiceDesk(serviceDeskId);
            if(desk == null)
            {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }

        // Check if user can edit links
        if(!canEditLinks(serviceDeskId, desk))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Update link
        this.recommendedLinkManager.updateRecommendedLink(link);
        return Response.ok(link).build();
    }

    /**
     * Deletes a recommended link.
     * @param linkId the id of the link to delete
     * @return the link
     * @throws JSONException if unable to parse json
     * @throws IOException if unable to parse json
     */
    @DELETE
    @Produces({ MediaType.APPLICATION_JSON})
    @Path("/{linkId}")
    public Response removeRecommendedLink(@PathParam("linkId") int linkId) throws JSONException, IOException
    {
        // Get the link
        RecommendedLink link = this.recommendedLinkManager.getRecommendedLink(linkId);
        // Here the desk id is read from the stored link, not from the request.
        if(link != null)
        {
            // Check if service desk belong to us
            int serviceDeskId = link.getServiceDeskId();
            ServiceDesk desk = null;
            if(serviceDeskId != 0)
            {
                // Get valid service desk
                desk = getServiceDesk(serviceDeskId);
                if(desk == null)
                {
                    return Response.status(Response.Status.NOT_FOUND).build();
                }
            }

            // Check if user can edit links
            if (!canEditLinks(serviceDeskId, desk))
            {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            // Delete link
            this.recommendedLinkManager.deleteRecommendedLink(linkId);
            // The response holds the link as it was read before deletion.
            return Response.ok(link).build();
        }

        // An unknown id gives 404 before any permission check.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Increments the click count by 1.
     * @param linkId the id of the recommended link
     * @return the link
     * @throws JSONException if unable to parse json
     * @throws IOException if unable to parse json
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON})
    @Path("/click-count/{linkId}")
    @AnonymousAllowed
    public Response updateClick(@PathParam("linkId") int linkId) throws JSONException, IOException
    {
        // Not allow anonymous user if site not allow
        if(getLoggedInUser() == null &&
                !this.refinedPermissionManager.isUserAllowedToViewSiteAnonymously(this.siteManager.getDefaultSite()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Get the link
        RecommendedLink link = this.recommendedLinkManager.getRecommendedLink(linkId);
        // An unknown link id is not an error; no count changes and the response still echoes the
        // id.
        if(link != null)
        {
            // Check if service desk belong to us
            int serviceDeskId = link.getServiceDeskId();
            // Only desk visibility for the caller is checked here, not agent rights, so any user
            // who can see the desk may add a click.
            if(serviceDeskId != 0)
            {
                // Get valid service desk
                ServiceDesk desk = getServiceDesk(serviceDeskId);
                if(desk == null)
                {
                    return Response.status(Response.Status.NOT_FOUND).build();
                }
            }

            // Update link click count
            this.recommendedLinkManager.updateRecommendedLinkClicks(linkId);
        }

        // Return a link holding only the id
        RecommendedLink returnLink = new RecommendedLink();
        // The response has the same shape whether or not a click was counted.
        returnLink.setId(linkId);
        return Response.ok(returnLink).build();
    }
}
