/*
 * Proxies read-only GET requests for Confluence search results, single pages and questions to a
 * linked Confluence through an application link. Each endpoint first admits logged-in users, and
 * anonymous callers only when the default site allows anonymous viewing. It then fills default
 * parameters, URL-encodes them into a Confluence REST path and hands that path to doGetRequest.
 * That method picks the link, runs an authenticated GET and maps each outcome to an HTTP response:
 * 501 when no link is found, 401 for missing credentials or a 401 inside the body, 400 for a
 * response exception, and 200 with the raw body otherwise.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.applinks.ApplinksMessage;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;
import com.jalvazo.jira.servicedesk.refinedtheme.sites.SiteManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("external")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class ApplinksResource extends AbstractResource {

    private ApplicationLinkService applicationLinkService;
    private I18nResolver i18nResolver;
    private RefinedPermissionManager refinedPermissionManager;
    private SiteManager siteManager;

    public ApplinksResource(ApplicationLinkService applicationLinkService,
                            I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager, RefinedPermissionManager refinedPermissionManager,
                            SiteManager siteManager)
    {
        super(pluginLicenseManager);
        this.applicationLinkService = applicationLinkService;
        this.i18nResolver = i18nResolver;
        this.refinedPermissionManager = refinedPermissionManager;
        this.siteManager = siteManager;
    }

    // URL-encodes a request parameter; null stays null
    private static String encodeParameter(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached in
            // practice; if it were, the unencoded value would be returned.
            e.printStackTrace();
            return value;
        }
    }

    private Response doGetRequest(String requestQuery, String applinkUrl) {
        ApplicationLink applicationLink = null;


        if(StringUtils.isBlank(applinkUrl)) {
            //either get the first one or whatever is defined as primary
            applicationLink = applicationLinkService.getPrimaryApplicationLink(ConfluenceApplicationType.class);
        } else {
            // Each Confluence link is compared by its display URL as a string, and the loop does
            // not stop at a match. If two links share a display URL the later one wins, and no
            // match leaves applicationLink null.
            for(ApplicationLink link : applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class)) {
                if(applinkUrl.equals(link.getDisplayUrl().toString())) {
                    applicationLink = link;
                }
            }
        }

        if(applicationLink == null) {
            ApplinksMessage message = new ApplinksMessage();
            message.setType(ApplinksMessage.NOT_CONFIGURED_MESSAGE_TYPE);
            message.setMessage(i18nResolver.getText("rw.applink.not-configured"));
            return Response.status(501).entity(message).build();
        } else {
            // The factory's requests carry the link's configured authentication; creating or
            // executing a request can raise CredentialsRequiredException, which is handled below.
            ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory();
            try {
                ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.GET, requestQuery);

                // Both handler callbacks return the body unchanged, so a response that needs
                // credentials still reaches the check below as text instead of raising an error.
                String responseBody = request.execute(new ApplicationLinkResponseHandler<String>() {
                    @Override
                    public String credentialsRequired(com.atlassian.sal.api.net.Response response) throws ResponseException {
                        return response.getResponseBodyAsString();
                    }

                    @Override
                    public String handle(com.atlassian.sal.api.net.Response response) throws ResponseException {
                        return response.getResponseBodyAsString();
                    }
                });

                // A remote permission failure is detected by searching the body for a 401
                // status-code element. The reply carries the link id and name with the permission
                // message type and an empty message, which sets it apart from the credentials case
                // below.
                if (responseBody.contains("<status-code>401</status-code>")) {
                    ApplinksMessage message = new ApplinksMessage();
                    message.setId(applicationLink.getId().toString());
                    message.setName(applicationLink.getName());
                    message.setType(ApplinksMessage.PERMISSION_MESSAGE_TYPE);
                    message.setMessage("");
                    return Response.status(401).entity(message).build();
                }
                return Response.ok(responseBody).build();
            } catch (CredentialsRequiredException e) {
                ApplinksMessage message = new ApplinksMessage();
                message.setId(applicationLink.getId().toString());
                message.setName(applicationLink.getName());
                message.setType(ApplinksMessage.CREDENTIALS_MESSAGE_TYPE);
                message.setMessage(e.getMessage());
                return Response.status(401).entity(message).build();
            } catch (ResponseException e) {
                ApplinksMessage message = new ApplinksMessage();
                message.setId(applicationLink.getId().toString());
                message.setName(applicationLink.getName());
                message.setType(ApplinksMessage.EXCEPTION_MESSAGE_TYPE);
                message.setMessage("Response Exception : " + e.getMessage());
                return Response.status(400).entity(message).build();
            }
        }
    }

    @GET
    @AnonymousAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/confluence-content")
    public Response getConfluenceContent(@QueryParam("cql") String cql,
                                         @QueryParam("searchSource") String searchSource,
                                         @QueryParam("limit") String limit,
                                         @QueryParam("expand") String expand) {
        // Anonymous callers pass only if the default site allows anonymous viewing, while a
        // logged-in user always passes; each endpoint opens with this same check.
        if ( getLoggedInUser() == null && !refinedPermissionManager.isUserAllowedToViewSiteAnonymously(siteManager.getDefaultSite()) ) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Missing parameters get defaults: an empty query, a limit of 5 and no expansions. For cql
        // type=page with no other parameters, the request path becomes
        // /rest/api/content/search?cql=type%3Dpage&limit=5&expand=.
        if(cql == null) {
            cql = "";
        }
        if(limit == null) {
            limit = "5";
        }
        if(expand == null) {
            expand = "";
        }
        // cql is encoded inline rather than through encodeParameter; if encoding failed it would
        // be sent as given.
        try {
            cql = URLEncoder.encode(cql, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String requestQuery = "/rest/api/content/search?cql=" + cql + "&limit=" + encodeParameter(limit) + "&expand=" + encodeParameter(expand);
        // searchSource is the display URL of the Confluence link to query; a blank value means the
        // primary link.
        return doGetRequest(requestQuery, searchSource);
    }

    @GET
    @AnonymousAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/confluence-content/{pageId}")
    public Response getConfluencePage(@PathParam("pageId") String pageId, @QueryParam("expand") String expand,
                                      @QueryParam("searchSource") String searchSource) {
        if ( getLoggedInUser() == null && !refinedPermissionManager.isUserAllowedToViewSiteAnonymously(siteManager.getDefaultSite()) ) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if(expand == null) {
            expand = "";
        }
        // A missing pageId comes back from encodeParameter as null and is concatenated into the
        // path as the text null.
        String requestQuery = "/rest/api/content/" + encodeParameter(pageId) + "?expand=" + encodeParameter(expand);
        return doGetRequest(requestQuery, searchSource);
    }

    @GET
    @AnonymousAllowed
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/confluence-questions")
    public Response getConfluenceQuestions(@QueryParam("query") String query,
                                           @QueryParam("searchSource") String searchSource,
                                           @QueryParam("limit") String limit,
                                           @QueryParam("spaceKey") String spaceKey) {
        if ( getLoggedInUser() == null && !refinedPermissionManager.isUserAllowedToViewSiteAnonymously(siteManager.getDefaultSite()) ) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if(query == null) {
            query = "";
        }
        if(limit == null) {
            limit = "5";
        }
        // When no spaceKey is given, the space parameter is left out of the request entirely.
        String spaceKeyQuery = "";
        if(spaceKey != null) {
            spaceKeyQuery = "&spaceKey=" + encodeParameter(spaceKey);
        }
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // start=0 and type=question are fixed. For the query vpn setup with no limit and no
        // spaceKey, the path is
        // /rest/questions/1.0/search?start=0&type=question&query=vpn+setup&limit=5.
        String requestQuery = "/rest/questions/1.0/search?start=0&type=question&query=" + query + "&limit=" + encodeParameter(limit) + spaceKeyQuery;
        return doGetRequest(requestQuery, searchSource);
    }
}
