/*
 * Declares storage operations for recommended links, which the version 1 upgrade task also uses to
 * write converted legacy links; the @Transactional marker lets Active Objects run each call in a
 * transaction.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.RecommendedLink;

import java.util.List;

@Transactional
public interface RecommendedLinkService {
    void addRecommendedLink(RecommendedLink recommendedLink);
    RecommendedLink getRecommendedLink(int id);
    void updateRecommendedLink(RecommendedLink recommendedLink);
    void removeRecommendedLink(int id);
    List<RecommendedLink> getRecommendedLinks(int serviceDeskId);
    List<RecommendedLink> getRecommendedLinks();
    void updateRecommendedLinkClickCount(int id);
}
