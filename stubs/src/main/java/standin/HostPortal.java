// Stand-in host (not Atlassian code): the customer portal of a service desk of the host's data file.
package standin;

import com.atlassian.servicedesk.api.portal.Portal;

public class HostPortal implements Portal {
    private final int id;
    private final String name;

    public HostPortal(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
