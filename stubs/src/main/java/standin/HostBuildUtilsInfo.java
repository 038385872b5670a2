// Stand-in host (not Atlassian code): Jira's build information: the Jira version this stand-in host stands for.
package standin;

import com.atlassian.jira.util.BuildUtilsInfo;

public class HostBuildUtilsInfo implements BuildUtilsInfo {
    /** The Jira version whose API these stand-ins follow. */
    public static final String JIRA_VERSION = "8.20.0";

    @Override
    public String getVersion() {
        return JIRA_VERSION;
    }
}
