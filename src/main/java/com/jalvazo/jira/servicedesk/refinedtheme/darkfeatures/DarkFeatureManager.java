/*
 * Contract for listing, saving and deleting dark features and for checking by key whether one is
 * active.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.darkfeatures;

import java.util.List;

public interface DarkFeatureManager {
    List<DarkFeature> getDarkFeatures();

    DarkFeature saveDarkFeature(DarkFeature darkFeature);

    DarkFeature deleteDarkFeature(int id);

    boolean isDarkFeatureActive(String key);
}
