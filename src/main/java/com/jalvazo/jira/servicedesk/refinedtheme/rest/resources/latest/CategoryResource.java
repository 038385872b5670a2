package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.Category;
import com.jalvazo.jira.servicedesk.refinedtheme.categories.CategoryManager;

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

/**
 * REST back-end category to interact with {@code Category} data.
 */
@Path("category")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class CategoryResource extends AbstractResource
{
    private CategoryManager categoryManager;
    private GlobalPermissionManager globalPermissionManager;

    /**
     * Constructor for CategoryResource class.
     * @param pluginLicenseManager The plugin license manager
     * @param categoryManager The category manager
     * @param globalPermissionManager The global permission manager
     */
    public CategoryResource(PluginLicenseManager pluginLicenseManager, CategoryManager categoryManager,
                            GlobalPermissionManager globalPermissionManager)
    {
        super(pluginLicenseManager);
        this.categoryManager = categoryManager;
        this.globalPermissionManager = globalPermissionManager;
    }

    /**
     * Gets all categories.
     * @return a list of categories
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCategories()
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(this.categoryManager.getCategories()).build();
    }

    /**
     * Creates a new category.
     * @param category the new category to create
     * @return a newly created category
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response createCategory(Category category)
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Validate category
        if (category == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Create category
        return Response.ok(this.categoryManager.saveCategory(category)).build();
    }

    /**
     * Gets a category by id.
     * @param id the id of the category
     * @return a category with the provided id or a not found status
     */
    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCategory(@PathParam("id") int id)
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Get Category
        Category category = this.categoryManager.getCategory(id);

        return category == null ?
                Response.status(Response.Status.NOT_FOUND).build() :
                Response.ok(category).build();
    }

    /**
     * Saves the category properties.
     * @param id the id of the category
     * @param category the category object
     * @return the updated category object
     */
    @PUT
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveCategory(
            @PathParam("id") int id,
            Category category)
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Check if category exists
        if (this.categoryManager.getCategory(id) == null || category == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Update category
        category.setId(id);
        return Response.ok(this.categoryManager.saveCategory(category)).build();
    }

    /**
     * Deletes a category.
     * @param id the id of the category
     * @return a Http Status
     */
    @DELETE
    @Path("/{id}")
    public Response deleteCategory(@PathParam("id") int id)
    {
        // Check if user is allowed
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Check if category exists
        Category category = this.categoryManager.getCategory(id);
        if (category == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Delete Category
        this.categoryManager.deleteCategory(category);
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
