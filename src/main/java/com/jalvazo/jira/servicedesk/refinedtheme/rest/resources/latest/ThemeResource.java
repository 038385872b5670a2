/*
 * Exposes theme administration as REST endpoints under theme: listing, reading, creating,
 * updating, copying, exporting and importing themes, plus their stored versions and images. Each
 * handler first checks that the logged-in user holds the global ADMINISTER permission and answers
 * 401 otherwise. It then delegates to ThemeManager and maps the result to an HTTP status: a null
 * result becomes 404, and caught exceptions become 500 except where a handler notes otherwise.
 * Request bodies arrive as raw strings and are parsed with one shared Jackson ObjectMapper. The
 * copy, export and import handlers empty FileUploadManager's temporary cache when they fail.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeExport;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeManager;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeVersion;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.FileUploadManager;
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

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Extends AbstractResource, which receives the plugin license manager and supplies the
 * getLoggedInUser used by every permission check below.
 */
@Path("theme")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class ThemeResource extends AbstractResource
{
    private ThemeManager themeManager;
    private GlobalPermissionManager globalPermissionManager;
    private ObjectMapper objectMapper;
    private FileUploadManager fileUploadManager;

    public ThemeResource(ThemeManager themeManager, GlobalPermissionManager globalPermissionManager, FileUploadManager
        fileUploadManager, PluginLicenseManager pluginLicenseManager)
    {
        super(pluginLicenseManager);
        this.themeManager = themeManager;
        this.globalPermissionManager = globalPermissionManager;
        this.fileUploadManager = fileUploadManager;
        // One mapper instance is built here and reused by addTheme and saveTheme to turn request
        // bodies into Theme objects.
        objectMapper = new ObjectMapper();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getThemes(@QueryParam("serviceDeskId") int serviceDeskId)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        // A missing serviceDeskId query parameter binds to 0, so 0 means list all themes. Any
        // other value returns only the theme for that service desk, or 404.
        if (serviceDeskId != 0)
        {
            Theme theme = themeManager.getThemeWithServiceDeskId(serviceDeskId);
            return theme != null ? Response.ok(theme).build() : Response.status(404).build();
        }
        return Response.ok(themeManager.getThemes()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/")
    public Response getTheme(@PathParam("id") int id)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        Theme theme = themeManager.getTheme(id, false);
        return theme != null ? Response.ok(theme).build() : Response.status(404).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTheme(String theme)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        if (theme != null)
        {
            try
            {
                Theme mappedTheme = objectMapper.readValue(theme, Theme.class);
                // Whatever system type the client sent is overwritten, so a theme created through
                // this endpoint is always marked user-created.
                mappedTheme.setSystemType(ThemeManager.SYSTEMTYPE_USER_CREATED);
                Theme addedTheme = themeManager.addTheme(mappedTheme, getLoggedInUser());
                return addedTheme != null ? Response.ok(addedTheme).build() : Response.serverError().build();
            }
            catch (IOException e)
            {
                // An unreadable body is only logged here and does not return; control falls
                // through to the 400 below instead of giving 500.
                e.printStackTrace();
            }
            catch (SoyException e)
            {
                e.printStackTrace();
                return Response.serverError().build();
            }
        }
        // Reached when the body is null or could not be parsed as a Theme.
        return Response.status(400).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/")
    public Response saveTheme(@PathParam("id") int id, String theme)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        if (theme != null)
        {
            try
            {
                Theme mappedTheme = objectMapper.readValue(theme, Theme.class);
                // The id in the path must equal the id inside the body. For example, PUT /theme/5/
                // with a body id of 7 returns 400 before anything is saved.
                if (id != mappedTheme.getId())
                {
                    return Response.status(400).build();
                }
                Theme savedTheme = themeManager.saveTheme(mappedTheme, getLoggedInUser());
                // A null from saveTheme is answered with 404.
                return savedTheme != null ? Response.ok(savedTheme).build() : Response.status(404).build();
            }
            catch (IOException e)
            {
                // As in addTheme, a parse failure falls through to the 400 at the end of the
                // method.
                e.printStackTrace();
            }
            catch (SoyException e)
            {
                e.printStackTrace();
                return Response.serverError().build();
            }
        }
        return Response.status(400).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/")
    public Response deleteTheme(@PathParam("id") int id)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        try
        {
            Theme theme = themeManager.deleteTheme(id);
            return theme != null ? Response.ok(theme).build() : Response.status(404).build();
        }
        catch (UniqueConstraintException e)
        {
            e.printStackTrace();
            // A UniqueConstraintException raised by deletion is reported as 403. Anything else is
            // caught by the generic handler below and becomes 500.
            return Response.status(403).build();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Response.serverError().build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/version")
    public Response getThemeVersions(@PathParam("id") int id, @QueryParam("start") int start)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        // start is 0 when the query parameter is absent and is handed to ThemeManager unchanged.
        // An empty version list is answered with 404.
        List<ThemeVersion> themeVersions = themeManager.getThemeVersions(id, start);
        return themeVersions.size() > 0 ? Response.ok(themeVersions).build() : Response.status(404).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/version/{versionNumber}/")
    public Response getThemeForVersion(@PathParam("id") int id, @PathParam("versionNumber") int versionNumber)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        Theme theme = themeManager.getThemeForVersion(id, versionNumber);
        return theme != null ? Response.ok(theme).build() : Response.status(404).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/version/{versionNumber}/")
    public Response deleteThemeVersion(@PathParam("id") int id, @PathParam("versionNumber") int versionNumber)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        Theme theme = themeManager.getTheme(id, false);
        // Deleting the version a theme currently stands at is refused with 405. For example, with
        // theme 3 at version 4, DELETE /theme/3/version/4/ is rejected but version 2 may be
        // deleted. If the theme is not found, this check is skipped and deleteThemeVersion
        // decides.
        if (theme != null && theme.getVersionNumber() == versionNumber)
        {
            return Response.status(405).build();
        }
        ThemeVersion themeVersion = themeManager.deleteThemeVersion(id, versionNumber);
        return themeVersion != null ? Response.ok(themeVersion).build() : Response.status(404).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/image/{imageId}")
    public Response getThemeImage(@PathParam("id") int id, @PathParam("imageId") String imageId)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        Image image = themeManager.getThemeImage(id, imageId);
        return image != null ? Response.ok(image).build() : Response.status(404).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/image")
    public Response getThemeImages(@PathParam("id") int id)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        List<Image> images = themeManager.getThemeImages(id);
        // Only a null list yields 404; an empty image list is still returned with 200, unlike
        // getThemeVersions.
        return images != null ? Response.ok(images).build() : Response.status(404).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/image/{imageId}")
    public Response deleteThemeImage(@PathParam("id") int id, @PathParam("imageId") String imageId)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        try
        {
            Image image = themeManager.deleteThemeImage(id, imageId);
            return image != null ? Response.ok(image).build() : Response.status(404).build();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return Response.serverError().build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Path("/{id}/copy/")
    public Response copyTheme(@PathParam("id") int themeId)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        Theme theme;
        try
        {
            theme = themeManager.copyTheme(themeId, getLoggedInUser());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The temporary cache is emptied before answering 500, in this branch and in the
            // SoyException branch alike.
            fileUploadManager.clearTemporaryCache();
            return Response.serverError().build();
        }
        catch (SoyException e)
        {
            e.printStackTrace();
            fileUploadManager.clearTemporaryCache();
            return Response.serverError().build();
        }
        return theme != null ? Response.ok(theme).build() : Response.status(404).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/export/")
    public Response getThemeExport(@PathParam("id") int themeId)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        ThemeExport themeExport = new ThemeExport();
        try
        {
            // The path returned by exportTheme is stored in the ThemeExport that is sent back as
            // JSON. A null path empties the temporary cache and is answered with 404.
            themeExport.setPath(themeManager.exportTheme(themeId));
            if (themeExport.getPath() == null)
            {
                fileUploadManager.clearTemporaryCache();
                return Response.status(404).build();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            fileUploadManager.clearTemporaryCache();
            return Response.serverError().build();
        }
        return Response.ok(themeExport).build();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Path("/themeshare/{id}/")
    public Response importThemeFromThemeShare(@PathParam("id") int id)
    {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(401).build();
        }
        try
        {
            // A null import result gives 404. Any exception from fetching or importing empties the
            // temporary cache and gives 500.
            Theme importedTheme = themeManager.fetchAndImportTheme(id);
            return importedTheme != null ? Response.ok(importedTheme).build() : Response.status(404).build();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fileUploadManager.clearTemporaryCache();
            return Response.serverError().build();
        }
    }
}
