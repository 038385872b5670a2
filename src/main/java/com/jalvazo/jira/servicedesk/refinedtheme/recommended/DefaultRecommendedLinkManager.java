/*
 * Serves recommended links from RecommendedLinkService, filtered by which service desks the
 * logged-in user can see through ServiceDeskCompatibilityHelper. Links stored under service desk
 * id 0 are global and pass every visibility check; any other id needs the helper to return a
 * service desk for the user. The add, update, get, click-count and delete calls pass straight
 * through to the service.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.recommended;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.RecommendedLinkService;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskCompatibilityHelper;

import java.util.ArrayList;
import java.util.List;

public class DefaultRecommendedLinkManager implements RecommendedLinkManager {
    private RecommendedLinkService recommendedLinkService;
    private ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper;

    public DefaultRecommendedLinkManager(RecommendedLinkService recommendedLinkService,
                                         ServiceDeskCompatibilityHelper serviceDeskCompatibilityHelper) {
        this.recommendedLinkService = recommendedLinkService;
        this.serviceDeskCompatibilityHelper = serviceDeskCompatibilityHelper;
    }

    /**
     * Visibility depends on whether the helper finds the desk for the current user: a null result
     * gives false, and any returned desk gives true.
     */
    private boolean hasViewPermission(int serviceDeskId) {
        //No service desk id means that the link is general to all service desks
        if(serviceDeskId != 0) {
            ServiceDesk serviceDesk = serviceDeskCompatibilityHelper.getServiceDeskById(getLoggedInUser(), serviceDeskId);
            if (serviceDesk == null) return false;
        }
        return true;
    }

    /**
     * Protected so a subclass can supply the user some way other than the Jira authentication
     * context.
     */
    protected ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    @Override
    public void addRecommendedLink(RecommendedLink link) {
        recommendedLinkService.addRecommendedLink(link);
    }

    @Override
    public void updateRecommendedLink(RecommendedLink link) {
        recommendedLinkService.updateRecommendedLink(link);
    }

    @Override
    public RecommendedLink getRecommendedLink(int linkId) {
        return recommendedLinkService.getRecommendedLink(linkId);
    }

    @Override
    public void updateRecommendedLinkClicks(int linkId) {
        recommendedLinkService.updateRecommendedLinkClickCount(linkId);
    }

    @Override
    public void deleteRecommendedLink(int linkId) {
        recommendedLinkService.removeRecommendedLink(linkId);
    }

    /**
     * Builds the list with global links first, then each visible desk's links in the helper's
     * order. The desks already come from the user's own list, so their ids skip hasViewPermission.
     * A null desk list falls back to the global links alone.
     */
    @Override
    public List<RecommendedLink> getRecommendedLinksInList() {
        List<RecommendedLink> returnList = new ArrayList<>();
        List<ServiceDesk> serviceDesks = serviceDeskCompatibilityHelper.getServiceDesks(getLoggedInUser());
        if(serviceDesks != null) {
            //Service desk id "0" means that it is a global link
            returnList.addAll(getRecommendedLinks(0));
            for(ServiceDesk serviceDesk : serviceDesks) {
                List<RecommendedLink> recommendedLinks = recommendedLinkService.getRecommendedLinks(serviceDesk.getId());
                if(recommendedLinks != null) {
                    returnList.addAll(recommendedLinks);
                }
            }
            return returnList;
        } else {
            //Service desk id "0" means that it is a global link
            return getRecommendedLinks(0);
        }
    }

    /**
     * Ids the user cannot see are skipped without notice, and 0 adds the global links. For ids {0,
     * 5} where desk 5 is not visible, only the global links come back; a repeated id adds its
     * links twice.
     */
    @Override
    public List<RecommendedLink> getRecommendedLinksInList(int[] serviceDeskIds) {
        List<RecommendedLink> returnList = new ArrayList<>();
        for(int serviceDeskId : serviceDeskIds) {
            if( hasViewPermission( serviceDeskId ) ) {
                List<RecommendedLink> recommendedLinks = recommendedLinkService.getRecommendedLinks(serviceDeskId);
                if(recommendedLinks != null) {
                    returnList.addAll(recommendedLinks);
                }
            }

        }
        return returnList;
    }

    @Override
    public List<RecommendedLink> getRecommendedLinks(int serviceDeskId) {
        // A denied id yields a new empty list, so callers see the same result as for a desk with
        // no links.
        if(hasViewPermission(serviceDeskId)) {
            return recommendedLinkService.getRecommendedLinks(serviceDeskId);
        }
        return new ArrayList<>();
    }
}
