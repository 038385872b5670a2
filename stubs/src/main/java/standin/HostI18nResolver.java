// Stand-in host (not Atlassian code): SAL's I18nResolver, reading the plug-in's i18n resources and then the host's own strings.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

import com.atlassian.sal.api.message.I18nResolver;

public class HostI18nResolver implements I18nResolver {
    private static final String HOST_STRINGS = "standin.host-i18n";

    private final List<ResourceBundle> bundles = new ArrayList<>();

    public HostI18nResolver(PluginDescriptor descriptor, ClassLoader classLoader) {
        for (Element resource : descriptor.modules("resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                // like Jira, a declared bundle that is not there is skipped and its keys answer themselves
                ResourceBundle bundle = bundle(resource.getAttribute("location"), classLoader);
                if (bundle != null) {
                    bundles.add(bundle);
                }
            }
        }
        ResourceBundle hostStrings = bundle(HOST_STRINGS, HostI18nResolver.class.getClassLoader());
        if (hostStrings == null) {
            throw new IllegalStateException("no " + HOST_STRINGS + ".properties on the class path");
        }
        bundles.add(hostStrings);
    }

    /** The properties bundle of that base name (dots as package separators), or null if there is none. */
    private static ResourceBundle bundle(String baseName, ClassLoader classLoader) {
        try {
            return ResourceBundle.getBundle(baseName, Locale.ROOT, classLoader);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Override
    public String getText(String key) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return key;
    }
}
