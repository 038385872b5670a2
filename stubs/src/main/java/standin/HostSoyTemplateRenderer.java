// Stand-in host (not Atlassian code): the Soy template renderer, compiling the .soy resources of the plug-in's
// web-resources with Google Closure Templates and rendering them on the server with Soy's interpreter (Tofu),
// one compiled set per module.
package standin;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SanitizedContent;
import com.google.template.soy.tofu.SoyTofu;

public class HostSoyTemplateRenderer implements SoyTemplateRenderer {
    private final PluginDescriptor descriptor;
    private final ClassLoader classLoader;
    private final Map<String, SoyTofu> compiled = new HashMap<>();

    public HostSoyTemplateRenderer(PluginDescriptor descriptor, ClassLoader classLoader) {
        this.descriptor = descriptor;
        this.classLoader = classLoader;
    }

    @Override
    public String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException {
        SoyTofu templates = templates(completeModuleKey);
        try {
            // as text: like Atlassian's renderer, any kind of template (html, css, text...) gives its output as is
            return templates.newRenderer(templateName).setData(data)
                    .setContentKind(SanitizedContent.ContentKind.TEXT).render();
        } catch (RuntimeException e) {
            throw new SoyException("cannot render " + templateName + " of " + completeModuleKey + ": " + e.getMessage(), e);
        }
    }

    /** The compiled templates of the web-resource, compiled on first use. */
    private synchronized SoyTofu templates(String completeModuleKey) throws SoyException {
        SoyTofu templates = compiled.get(completeModuleKey);
        if (templates == null) {
            SoyFileSet.Builder builder = SoyFileSet.builder();
            for (String location : soyLocations(completeModuleKey)) {
                URL url = classLoader.getResource(location);
                if (url == null) {
                    throw new SoyException("no Soy file " + location + " on the class path (" + completeModuleKey + ")");
                }
                builder.add(url, location);
            }
            try {
                templates = builder.build().compileToTofu();
            } catch (RuntimeException e) {
                throw new SoyException("cannot compile the Soy files of " + completeModuleKey + ": " + e.getMessage(), e);
            }
            compiled.put(completeModuleKey, templates);
        }
        return templates;
    }

    /** The class-path locations of the module's soy resources. */
    private List<String> soyLocations(String completeModuleKey) throws SoyException {
        Element module = webResource(completeModuleKey);
        if (module == null) {
            throw new SoyException("no web-resource module " + completeModuleKey);
        }
        List<String> locations = new ArrayList<>();
        for (Element resource : PluginDescriptor.children(module, "resource")) {
            if ("soy".equals(resource.getAttribute("type"))) {
                String location = resource.getAttribute("location");
                locations.add(location.startsWith("/") ? location.substring(1) : location);
            }
        }
        return locations;
    }

    /** The plug-in's web-resource whose "pluginKey:key" is completeModuleKey, or null. */
    private Element webResource(String completeModuleKey) {
        for (Element module : descriptor.modules("web-resource")) {
            if ((descriptor.getKey() + ":" + module.getAttribute("key")).equals(completeModuleKey)) {
                return module;
            }
        }
        return null;
    }
}
