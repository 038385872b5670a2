// Stand-in host (not Atlassian code): the Universal Plugin Manager's licence manager. getLicense() is always
// none(): no setting, argument, property or data changes it, and no licence key is read.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
