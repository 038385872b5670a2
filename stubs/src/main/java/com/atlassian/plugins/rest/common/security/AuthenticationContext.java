// Stand-in for the Atlassian REST plug-in (com.atlassian.plugins.rest.common.security.AuthenticationContext): injected with @Context, no member is called.
package com.atlassian.plugins.rest.common.security;

/**
 * The authentication of the current REST request.
 */
public interface AuthenticationContext {
}
