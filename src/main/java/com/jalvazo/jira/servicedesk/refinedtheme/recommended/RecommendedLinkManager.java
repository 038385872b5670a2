/*
 * Declares create, read, update, delete and click counting for recommended links, plus listing
 * them for the user's visible service desks, for a given set of desk ids, or for one desk.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.recommended;

import java.util.List;

public interface RecommendedLinkManager {
    void addRecommendedLink(RecommendedLink link);
    void updateRecommendedLink(RecommendedLink link);
    RecommendedLink getRecommendedLink(int linkId);
    void updateRecommendedLinkClicks(int linkId);
    void deleteRecommendedLink(int linkId);
    List<RecommendedLink> getRecommendedLinksInList();
    List<RecommendedLink> getRecommendedLinksInList(int[] serviceDeskIds);
    List<RecommendedLink> getRecommendedLinks(int serviceDeskId);
}
