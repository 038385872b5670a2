// Stand-in for the Soy renderer API (com.atlassian.soy.renderer.SoyTemplateRenderer): only the members the plug-in calls.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {

    /**
     * Renders a Soy template.
     *
     * @param completeModuleKey the web-resource holding the templates, "pluginKey:moduleKey"
     *                          (e.g. "com.jalvazo.jira.servicedesk.refinedtheme:backend-soy")
     * @param templateName the fully qualified template name (e.g. "RW.Templates.Theme.CssGen.content")
     * @param data the template parameters
     */
    String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
