/*
 * Declares reading the latest data version and recording a new one, each call run in a
 * transaction.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.DataVersionEntity;

@Transactional
public interface DataVersionService {
    DataVersionEntity getLatestDataVersion();

    DataVersionEntity addDataVersion(int latestDataVersion);
}
