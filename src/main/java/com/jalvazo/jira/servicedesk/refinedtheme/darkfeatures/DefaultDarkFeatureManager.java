/*
 * Implements the dark feature contract by handing each call to the injected DarkFeatureService,
 * adding only the step that turns a lookup by key into a yes or no answer.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures;

import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.DarkFeatureService;

import java.util.List;

public class DefaultDarkFeatureManager implements DarkFeatureManager {
    private DarkFeatureService darkFeatureService;

    public DefaultDarkFeatureManager(DarkFeatureService darkFeatureService) {
        this.darkFeatureService = darkFeatureService;
    }

    @Override
    public List<DarkFeature> getDarkFeatures() {
        return darkFeatureService.getDarkFeatures();
    }

    @Override
    public DarkFeature saveDarkFeature(DarkFeature darkFeature) {
        return darkFeatureService.saveDarkFeature(darkFeature);
    }

    @Override
    public DarkFeature deleteDarkFeature(int id) {
        return darkFeatureService.deleteDarkFeature(id);
    }

    @Override
    public boolean isDarkFeatureActive(String key) {
    	// Any non-null result from the service counts as active whatever its contents; a key the
    	// service does not find gives false.
    	if(darkFeatureService.getDarkFeature(key) != null) {
    		return true;
    	}
    	
        return false;
    }
    

}
