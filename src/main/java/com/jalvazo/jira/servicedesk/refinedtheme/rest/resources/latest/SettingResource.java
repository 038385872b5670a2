package com.jalvazo.jira.servicedesk.refinedtheme.rest.resources.latest;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * REST back-end resource for settings.
 */
@Path("settings")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class SettingResource extends AbstractResource
{
	private ObjectMapper objectMapper;
	private SettingManager settingManager;
	private GlobalPermissionManager globalPermissionManager;

	/**
     * Constructor for SettingResource class.
     * @param settingManager the setting manager
     * @param globalPermissionManager the gloal permission manager
     * @param pluginLicenseManager the plugin license manager
     */
    public SettingResource(SettingManager settingManager, GlobalPermissionManager globalPermissionManager,
                           PluginLicenseManager pluginLicenseManager)
    {
    	super(pluginLicenseManager);
        this.settingManager = settingManager;
        this.globalPermissionManager = globalPermissionManager;
        // This mapper is used only to parse the raw PUT body into a Setting.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Gets the global settings for theme.
     * @return the settings for theme
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSetting()
    {
    	// Check if user is allowed
    	if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
    	{
    		return Response.status(Response.Status.UNAUTHORIZED).build();
    	}

        // get setting
        Setting setting = settingManager.getSetting();
        if(setting != null)
        {
            // The license flag is filled in on every read from the current license state.
            setting.setIsValidLicense(isValidLicense());
        }
        return setting != null ? Response.ok(setting).build() : Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Create or updates the setting.
     * @param settingJson the JSON string of the setting object
     * @return the setting that was saved
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveSetting(String settingJson)
    {
        // Custom status code for an invalid license
        if(!isValidLicense())
        {
            // This check runs before the admin check, so any caller, even a non-administrator,
            // gets 395 while the license is invalid.
            return Response.status(395).build();
        }

        // Check if user is allowed
        if(!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Create object
        Setting setting;
        if(settingJson != null)
        {
            try
            {
                // A body that does not map to Setting throws a Jackson exception, which is an
                // IOException, and so falls through to 400.
                setting = objectMapper.readValue(settingJson, Setting.class);
                setting = settingManager.saveSetting(setting);
                if(setting != null)
                {
                    setting.setIsValidLicense(isValidLicense());
                }
                // A null result from saveSetting is answered as 404.
                return setting != null ? Response.ok(setting).build() : Response.status(Response.Status.NOT_FOUND).build();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for a null body or after a parse failure.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }
}
