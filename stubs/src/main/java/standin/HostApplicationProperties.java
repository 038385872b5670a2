// Stand-in host (not Atlassian code): Jira's application properties: the base URL, and Jira's defaults.
package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class HostApplicationProperties implements ApplicationProperties {
    /** Jira's defaults for properties that are not stored. */
    private static final Map<String, String> DEFAULTS;

    static {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("jira.lf.date.dmy", "dd/MMM/yy");
        DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    private final String baseUrl;

    public HostApplicationProperties(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getString(String key) {
        return "jira.baseurl".equals(key) ? baseUrl : null;
    }

    @Override
    public String getDefaultBackedString(String key) {
        String value = getString(key);
        return value != null ? value : DEFAULTS.get(key);
    }
}
