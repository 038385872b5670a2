/*
 * Decides whether a web fragment is shown for a service desk. shouldDisplay first takes the
 * service desk id from the render context. If the context gives none, it uses the service desk of
 * the context issue's project, looked up for the logged-in user. It hides the fragment when
 * neither source gives a non-zero id. Otherwise it shows the fragment when the stored setting
 * turns theming on globally, and if not, lets the portal manager decide for the portal that
 * matches that id.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import java.util.Map;

/**
 * Displays only for service desks that have theming activated, either globally
 * or for the portal of the service desk.
 */

public class ThemedServiceDeskCondition implements Condition {
	private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;
	private PortalManager portalManager;
	private SettingManager settingManager;
	 
	
    public ThemedServiceDeskCondition(PortalManager portalManager, ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper, SettingManager settingManager) {
        this.portalManager = portalManager;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
        this.settingManager = settingManager;
    }

    /**
     * Needs no configuration, so any params passed in are ignored.
     */
    public void init(Map<String, String> params) throws PluginParseException {}

    public boolean shouldDisplay(Map<String, Object> context) {    	
    	int serviceDeskId=0;
    	try {
        	// The cast unboxes an Integer. A missing key throws NullPointerException and a Long or
        	// other type throws ClassCastException; both are caught, so the id stays 0.
        	serviceDeskId = (int)context.get("serviceDeskId");
    	} catch (Exception e)
    	{
    		// no usable service desk id in the context, fall back to the issue
    	}
    	if (serviceDeskId==0)
    	{
    		Issue currentIssue = (Issue)context.get("issue");
    		if (currentIssue != null)
    		{
    			ServiceDesk serviceDesk = serviceDeskCompatibilityHelper.getServiceDeskForProject(
    					ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
			            currentIssue.getProjectObject());
    			// On a null result the id stays 0 and the check below hides the fragment.
    			if (serviceDesk!=null)
    			{
    				serviceDeskId = serviceDesk.getId();
    			}
    		}
    	}
    	
    	// 0 means neither source gave an id; e.g. a context with no serviceDeskId and no issue
    	// ends here with false.
    	if (serviceDeskId==0) return false;
    	Setting setting = settingManager.getSetting();
    	// The global switch short-circuits, so no portal lookup happens while it is on.
    	if (setting.getIsThemingGloballyActivated())
    	{
    		return true;
    	}
    	Portal portal= portalManager.getPortalWithServiceDeskId(serviceDeskId);
    	return portalManager.isThemingActivated(portal);

    }

  
}
