// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationType): the kind of application a link points to.
package com.atlassian.applinks.api;

/**
 * Marker for an application type; links are looked up by the type's class.
 */
public interface ApplicationType {
}
