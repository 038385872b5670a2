// Stand-in host (not Atlassian code): the Soy template renderer, compiling the .soy resources of the plug-in's
// web-resources with Google Closure Templates and rendering them on the server with Soy's interpreter (Tofu;
// Soy's byte-code renderer, SoySauce, fails with the Guava 33 on the class path), one compiled set per module.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

@SuppressWarnings("deprecation") // SoyTofu: the interpreter is deprecated in favour of SoySauce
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
        Map<String, Object> soyData = convertData(data);
        try {
            // as text: like Atlassian's renderer, any kind of template (html, css, text...) gives its output as is
            return templates.newRenderer(templateName).setData(soyData).renderText();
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

    /**
     * The class-path locations of the module's soy resources and of those of the plug-in's web-resources it
     * depends on (as Atlassian's renderer does, so templates can call templates of their dependencies).
     */
    private List<String> soyLocations(String completeModuleKey) throws SoyException {
        Element module = webResource(completeModuleKey);
        if (module == null) {
            throw new SoyException("no web-resource module " + completeModuleKey);
        }
        Set<String> locations = new LinkedHashSet<>();
        addSoyLocations(module, locations, new LinkedHashSet<>());
        return new ArrayList<>(locations);
    }

    private void addSoyLocations(Element module, Set<String> locations, Set<String> visited) {
        if (!visited.add(module.getAttribute("key"))) {
            return;
        }
        for (Element dependency : PluginDescriptor.children(module, "dependency")) {
            // dependencies on other plug-ins' web-resources (AUI and the like) are not served here
            Element required = webResource(dependency.getTextContent().trim());
            if (required != null) {
                addSoyLocations(required, locations, visited);
            }
        }
        for (Element resource : PluginDescriptor.children(module, "resource")) {
            if ("soy".equals(resource.getAttribute("type"))) {
                String location = resource.getAttribute("location");
                locations.add(location.startsWith("/") ? location.substring(1) : location);
            }
        }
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

    /** The template data as the Soy API takes it: string keys; maps, lists, strings, longs, doubles, booleans. */
    private static Map<String, Object> convertData(Map<String, Object> data) throws SoyException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                result.put(entry.getKey(), convert(entry.getValue(), entry.getKey()));
            }
        }
        return result;
    }

    private static Object convert(Object value, String path) throws SoyException {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
            return ((BigDecimal) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof CharSequence || value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                map.put(key, convert(entry.getValue(), path + "." + key));
            }
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(convert(item, path + "[" + list.size() + "]"));
            }
            return list;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(convert(Array.get(value, i), path + "[" + i + "]"));
            }
            return list;
        }
        throw new SoyException("cannot pass " + value.getClass().getName() + " to Soy (" + path + ")");
    }
}
