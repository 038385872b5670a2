package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermissionManager;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;
import com.jalvazo.jira.servicedesk.refinedtheme.structures.StructureManager;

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

/**
 * REST back-end resource for managing the structure.
 */
@Path("structure")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class StructureResource extends AbstractResource
{
	private StructureManager structureManager;
	private GlobalPermissionManager globalPermissionManager;
	private RefinedPermissionManager permissionManager;

	// Reset needs this exact, case-sensitive value; "Yes" or "yes " are rejected.
	private static String CONFIRMATION = "yes";

	/**
     * Constructor for StructureResource class.
     * @param pluginLicenseManager the plugin license manager
     * @param structureManager the structure manager
     * @param globalPermissionManager the global permission manager
     * @param permissionManager the permission manager
     */
    public StructureResource(PluginLicenseManager pluginLicenseManager, StructureManager structureManager,
							 GlobalPermissionManager globalPermissionManager, RefinedPermissionManager permissionManager)
    {
    	super(pluginLicenseManager);
        this.structureManager = structureManager;
        this.globalPermissionManager = globalPermissionManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Gets all structures.
     * @return a list of structure
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStructures()
    {
    	// Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
		{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
		}

        return Response.ok(structureManager.getStructures()).build();
    }

    /**
     * Gets the children for a given parent in the structure.
     * @param dataId the id of the item in structure list
     * @param type the structure type
     * @param list whether to list or not
     * @return a list of children
     */
    @GET
    @Path("/children")
    @Produces({MediaType.APPLICATION_JSON})
    @AnonymousAllowed
    public Response getStructureChildren(@QueryParam("dataId") int dataId,
    									 @QueryParam("type") String type,
    									 @QueryParam("list") boolean list)
    {

    	// Anonymous callers are allowed; children are filtered to the categories granted to the
    	// current user, which is null when anonymous.
    	List<Category> userCategories = permissionManager.getCategoriesForUser(getLoggedInUser());
        // Absent primitive query parameters default to dataId 0 and list false.
        return Response.ok(structureManager.getChildrenForStructure(dataId, type, list, userCategories)).build();
    }

    /**
     * Reset sructure. *** ADMINISTRATOR ONLY ***
     * @param areYouSure must say yes to perform
     * @return a status of no content or bad request
     */
    @POST
    @Path("/reset")
    @Produces({MediaType.APPLICATION_JSON})
    @AnonymousAllowed
    public Response resetStructure(@QueryParam("areYouSure") String areYouSure)
    {
    	// Ensure we are administrator
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
    	{
    		// The annotation lets anonymous requests reach this method, so this admin check is the
    		// only gate on the reset.
    		return Response.status(Response.Status.UNAUTHORIZED).build();
    	}

    	// Ask for verification
    	if(areYouSure == null || !areYouSure.equals(CONFIRMATION))
    	{
    		// A null value or anything other than exactly "yes" gives 400, and nothing is reset.
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}

        structureManager.resetStructure();
        // Success returns 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }


    /**
     * Updates a child's parent in the structure.
     * @param id the structure's id
     * @param parentId the new parent id to update to
     * @param afterId the new structures position is now after id
     * @param structure the structure to update
     * @return the new Structure that was updated
     */
    @PUT
    @Path("/{id}/move")
    @Produces({MediaType.APPLICATION_JSON})
    public Response moveStructure(
    		@PathParam("id") int id,
    		@QueryParam("parentId") int parentId,
    		@QueryParam("afterId") int afterId,
    		Structure structure)
    {

    	// Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
		{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
		}

        // The path id is not used; the move is driven by the body and by parentId and afterId,
        // which default to 0 when absent.
        return Response.ok(structureManager.moveStructure(parentId, afterId, structure)).build();
    }


    /**
     * Changes the structure's sorting.
     * @param id the id of the sort item
     * @return the changed structure
     */
    @PUT
    @Path("/{id}/sort")
    @Produces({MediaType.APPLICATION_JSON})
    public Response changeSorting(@PathParam("id") int id)
    {
    	// Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
		{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
		}

    	// Change the sorting
        return Response.ok(structureManager.changeSorting(id)).build();
    }

    /**
     * Deletes a structure.
     * @param id the id of the structure to delete
     * @return a no content response or status not found.
     */
    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteStructure(@PathParam("id") int id)
    {
    	// Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
		{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
		}

    	// Delete a structure
    	Structure structure = structureManager.deleteStructure(id);
    	// A non-null result from the manager gives 204; a null one gives 404.
    	if(structure != null)
    	{
    		return Response.status(Response.Status.NO_CONTENT).build();
    	}
    	return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Creates a new structure object.
     * @param structure the new structure to create
     * @return a newly created structure
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response createStructure(Structure structure)
    {
    	// Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
		{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
		}

        // The body goes to the manager as is, and the saved result is returned.
        return Response.ok(structureManager.saveStructure(structure)).build();
    }
}
