/*
 * Servlet filter that, while theming is switched on globally in the stored settings, redirects the
 * request to the themed portal list under the context path and otherwise passes it on unchanged.
 * The setting is read again on each request. SettingManager arrives through the setter and must be
 * set before the first request reaches doFilter, which dereferences it.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.filters;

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

public class PortalsServletFilter implements Filter {

    private FilterConfig filterConfig;

    private final static String ALREADY_FILTERED = PortalsServletFilter.class.getName() + "_already_filtered";
    private static final String PATH_TO_PORTALS = "/plugins/servlet/desk";
    private SettingManager settingManager;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // The setting is fetched before the marker check, so even a request that re-enters this
        // filter costs a lookup.
        Setting setting = settingManager.getSetting();

        if (setting.getIsThemingGloballyActivated()) {
            // The marker is only checked and set in the themed branch; with theming off the
            // request is never marked.
            if (request.getAttribute(ALREADY_FILTERED) != null) {
                // don't filter again
                chain.doFilter(request, response);
                return;
            }

            request.setAttribute(ALREADY_FILTERED, Boolean.TRUE);

            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse rep = (HttpServletResponse) response;

            // No chain call follows the redirect, so while global theming is on the requested page
            // is not rendered on this pass; only a re-entry of the same, already-marked request
            // reaches the chain.
            rep.sendRedirect(req.getContextPath() + PATH_TO_PORTALS);
        } else {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }

    public SettingManager getSettingManager() {
        return settingManager;
    }

    public void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }
}
