// Stand-in for the Universal Plugin Manager API (com.atlassian.upm.api.license.entity.LicenseError): why a license is not valid.
package com.atlassian.upm.api.license.entity;

/**
 * This stub has no constants, unlike UPM's LicenseError.
 */
public enum LicenseError {
}
