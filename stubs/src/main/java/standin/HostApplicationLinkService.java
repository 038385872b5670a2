// Stand-in host (not Atlassian code): Jira's application links, read from the host's data file; requests over them
// are real HTTP GETs to the link's URL.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/**
 * Every link of the data file is a Confluence link; the first is the primary one.
 */
public class HostApplicationLinkService implements ApplicationLinkService {
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private final List<ApplicationLink> links;

    public HostApplicationLinkService(HostData data) {
        List<ApplicationLink> read = new ArrayList<>();
        for (HostData.LinkEntry entry : data.applicationLinks) {
            read.add(new Link(entry));
        }
        links = Collections.unmodifiableList(read);
    }

    @Override
    public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type) {
        List<ApplicationLink> ofType = linksOfType(type);
        return ofType.isEmpty() ? null : ofType.get(0);
    }

    @Override
    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        return linksOfType(type);
    }

    private List<ApplicationLink> linksOfType(Class<? extends ApplicationType> type) {
        return type == ConfluenceApplicationType.class ? links : Collections.<ApplicationLink>emptyList();
    }

    /** A link of the data file. */
    static class Link implements ApplicationLink {
        private final ApplicationId id;
        private final String name;
        private final URI displayUrl;
        private final String url;

        Link(HostData.LinkEntry entry) {
            if (entry.id == null || entry.url == null) {
                throw new IllegalArgumentException("application link " + entry.name + " needs an id and a url");
            }
            this.id = new ApplicationId(entry.id);
            this.name = entry.name;
            this.displayUrl = URI.create(entry.displayUrl != null ? entry.displayUrl : entry.url);
            this.url = entry.url.replaceAll("/+$", "");
        }

        @Override
        public ApplicationId getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public URI getDisplayUrl() {
            return displayUrl;
        }

        /**
         * The factory's requests go out as plain GETs with no credentials attached, unlike
         * Atlassian's application links, whose authenticated factory applies the link's configured
         * authentication to each request; any method other than GET is refused here, though
         * Atlassian's factory accepts other methods.
         */
        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
            return new ApplicationLinkRequestFactory() {
                @Override
                public ApplicationLinkRequest createRequest(Request.MethodType methodType, String path) {
                    if (methodType != Request.MethodType.GET) {
                        throw new IllegalArgumentException("only GET is supported, not " + methodType);
                    }
                    return new GetRequest(url + path);
                }
            };
        }
    }

    /** An HTTP GET of a URL. */
    static class GetRequest implements ApplicationLinkRequest {
        private final String url;

        GetRequest(String url) {
            this.url = url;
        }

        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException {
            HostResponse response = fetch();
            if (response.getStatusCode() == 401) {
                return responseHandler.credentialsRequired(response);
            }
            return responseHandler.handle(response);
        }

        private HostResponse fetch() throws ResponseException {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int status = connection.getResponseCode();
                InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return new HostResponse(status, body == null ? "" : IOUtils.toString(body, StandardCharsets.UTF_8));
            } catch (IOException | ClassCastException e) {
                throw new ResponseException("GET " + url + " failed: " + e.getMessage(), e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /** The response to a request: its status and body. */
    static class HostResponse implements Response {
        /**
         * Only the status and body are kept, so the HTTP response's headers are dropped, while
         * SAL's Response also gives access to them.
         */
        private final int statusCode;
        private final String body;

        HostResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getResponseBodyAsString() {
            return body;
        }
    }
}
