/*
 * Declares listing, key lookup, saving and ID-based deletion of dark features, with each call run
 * in an Active Objects transaction.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures.DarkFeature;

import java.util.List;

@Transactional
public interface DarkFeatureService {
    List<DarkFeature> getDarkFeatures();

    DarkFeature getDarkFeature(String darkFeatureKey);

    DarkFeature saveDarkFeature(DarkFeature darkFeature);

    DarkFeature deleteDarkFeature(int id);
}
