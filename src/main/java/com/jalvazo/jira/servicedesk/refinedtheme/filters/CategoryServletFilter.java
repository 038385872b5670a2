/*
 * Servlet filter that sends requests naming a category directly, with exactly one path segment
 * after "category/", to the themed category page under the context path, and lets every other
 * request continue down the chain. A request attribute marks the request as seen, so a later pass
 * through this filter for the same request goes straight to the chain.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CategoryServletFilter implements Filter {

    private FilterConfig filterConfig;

    /**
     * The marker name is built from this class name, so it does not clash with the markers the
     * other filters set.
     */
    private final static String ALREADY_FILTERED = CategoryServletFilter.class.getName() + "_already_filtered";
    private static final String PATH_TO_CATEGORY = "/plugins/servlet/desk/category/";

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        if (request.getAttribute(ALREADY_FILTERED) != null) {
            // don't filter again
            chain.doFilter(request, response);
            return;
        }

        // Set before any redirect or chain call so that re-entering this filter with the same
        // request finds the marker.
        request.setAttribute(ALREADY_FILTERED, Boolean.TRUE);

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rep = (HttpServletResponse) response;

        // Example: ".../category/5" splits into a prefix and "5", which has no slash and is
        // redirected to <context>/plugins/servlet/desk/category/5, while ".../category/5/x" keeps
        // a slash and passes on. A URL ending right at "category/" yields one part, because split
        // drops trailing empty strings, so it passes too.
        String fullUrl = req.getRequestURL().toString();

        // Split URL at "category/" string!
        String[] parts = fullUrl.split("category/");
        // If second element of the split array does not contain a slash, we know it's not a ticket!
        if (parts.length > 1 && !parts[1].contains("/")) {
            // Redirect to the themed category page
            rep.sendRedirect(req.getContextPath() + PATH_TO_CATEGORY + parts[1]);
            return;
        }
        // Sequential continuation!
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
