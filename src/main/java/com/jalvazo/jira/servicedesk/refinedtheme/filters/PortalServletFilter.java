package com.jalvazo.jira.servicedesk.refinedtheme.filters;

import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.portals.PortalManager;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalServletFilter implements Filter {

    private FilterConfig filterConfig;

    private final static String ALREADY_FILTERED = PortalServletFilter.class.getName() + "_already_filtered";
    private static final String PATH_TO_PORTAL = "/plugins/servlet/desk/portal/";
    private PortalManager portalManager;
    private SettingManager settingManager;

    /**
     * Global theming wins; otherwise the portal's own flag decides. Both managers must be set
     * through the setters before the first request reaches this.
     */
    private boolean isThemed(int portalId) {
        Setting setting = settingManager.getSetting();

        //Check if theming is activated globally
        if (setting.getIsThemingGloballyActivated()) {
            return true;
        } else {
            //Check if the portal has theming enable or not
            Portal portal = portalManager.getPortalWithPortalId(portalId);
            return portalManager.isThemingActivated(portal);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // The request attribute stops a forward or include of the same request from being handled
        // twice.
        if (request.getAttribute(ALREADY_FILTERED) != null) {
            // don't filter again
            chain.doFilter(request, response);
            return;
        }

        request.setAttribute(ALREADY_FILTERED, Boolean.TRUE);

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rep = (HttpServletResponse) response;

        // getRequestURL leaves out the query string, so no redirect below keeps request
        // parameters.
        String fullUrl = req.getRequestURL().toString();

        // Split URL at "portal/" string!
        String[] parts = fullUrl.split("portal/");
        if (parts.length < 2) {
            // Nothing after the portal marker: no portal to theme
            chain.doFilter(request, response);
            return;
        }

        // If second element of the split array does not contain a slash, we know it's not a ticket!
        if (!parts[1].contains("/")) {
            // -1 means no usable id. A segment that is not a number, or is outside int range,
            // leaves it at -1, and the request passes on unthemed. A literal "-1" in the URL is
            // treated the same way.
            Integer portalId = -1;
            try {
                portalId = Integer.valueOf(parts[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (portalId != -1 && isThemed(portalId)) {
                // Redirect to the themed portal page
                rep.sendRedirect(req.getContextPath() + PATH_TO_PORTAL + portalId);
                return;
            } else {
                chain.doFilter(request, response);
                return;
            }
        } else {
            // It comes here, so let's see if we are on a ticket or on the portal and we have more slashes?
            String[] parts2 = parts[1].split("/");
            if (parts2.length > 2) {
                // if there is more than one slash, we loaded a ticket, so nothing to do!
                // Sequential continuation!
                chain.doFilter(request, response);
            } else {
                Integer portalId = -1;
                try {
                    portalId = Integer.valueOf(parts2[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // We just have a slash and are on the portal and need to redirect now for ticket AJAX stuff!
                if (portalId != -1 && isThemed(portalId)) {
                    // This is the last segment of the full URL, which equals parts2[1]. For a URL
                    // ending in a slash it is empty, so the redirect target ends in "portal/3/".
                    String ticketId = fullUrl.substring(fullUrl.lastIndexOf("/") + 1, fullUrl.length());
                    // Redirect to the themed ticket page
                    rep.sendRedirect(req.getContextPath() + PATH_TO_PORTAL + portalId + "/" + ticketId);
                    return;
                } else {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }
    }

    public void destroy() {
    }

    /**
     * Injected after construction; isThemed calls into both managers on every portal URL.
     */
    public void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    public void setPortalManager(PortalManager portalManager) {
        this.portalManager = portalManager;
    }
}
