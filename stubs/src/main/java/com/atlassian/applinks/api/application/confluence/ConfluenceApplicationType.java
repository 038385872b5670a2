// Stand-in for the application links API (com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType): the Confluence application type.
package com.atlassian.applinks.api.application.confluence;

import com.atlassian.applinks.api.ApplicationType;

public interface ConfluenceApplicationType extends ApplicationType {
}
