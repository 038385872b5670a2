// Stand-in host (not Atlassian code): Jira's authentication context, the user of the current request's thread.
package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public class HostAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    /** Sets the user of this thread's request; null clears it (anonymous). */
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }
}
