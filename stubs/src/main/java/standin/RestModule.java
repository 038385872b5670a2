// Stand-in host (not Atlassian code): the REST module (atlassian-rest) serving a plug-in's <rest> resources
// with Jersey 1 and Jackson 1. Resources are created by the plug-in's container; a method without
// @AnonymousAllowed answers 401 to an anonymous caller; @Context AuthenticationContext is injected.
package standin;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.plugins.rest.common.security.AuthenticationContext;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

public class RestModule extends ServletContainer {
    private final Container container;
    private final String resourcePackage;

    public RestModule(Container container, String resourcePackage) {
        this.container = container;
        this.resourcePackage = resourcePackage;
    }

    @Override
    protected ResourceConfig getDefaultResourceConfig(java.util.Map<String, Object> props,
            com.sun.jersey.spi.container.servlet.WebConfig webConfig) {
        PackagesResourceConfig config = new PackagesResourceConfig(resourcePackage);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getSingletons().add(new JacksonJsonProvider());
        config.getSingletons().add(new AuthenticationContextProvider());
        config.getResourceFilterFactories().add(new SignedInFilterFactory());
        return config;
    }

    @Override
    protected void initiate(ResourceConfig config, WebApplication application) {
        application.initiate(config, new IoCComponentProviderFactory() {
            @Override
            public IoCComponentProvider getComponentProvider(Class<?> type) {
                return getComponentProvider(null, type);
            }

            @Override
            public IoCComponentProvider getComponentProvider(ComponentContext context, final Class<?> type) {
                if (type.getPackage() == null || !type.getPackage().getName().equals(resourcePackage)) {
                    return null;
                }
                return new IoCInstantiatedComponentProvider() {
                    @Override
                    public Object getInstance() {
                        return container.create(type);
                    }

                    @Override
                    public Object getInjectableInstance(Object instance) {
                        return instance;
                    }
                };
            }
        });
    }

    private JiraAuthenticationContext jiraAuthenticationContext() {
        return container.getComponent(JiraAuthenticationContext.class);
    }

    /** Injects the REST module's AuthenticationContext into @Context fields. */
    private static class AuthenticationContextProvider
            implements InjectableProvider<Context, Type>, Injectable<AuthenticationContext> {
        /**
         * The injected context is empty, unlike atlassian-rest's, which gives the caller's
         * principal and whether the caller is authenticated.
         */
        private final AuthenticationContext authenticationContext = new AuthenticationContext() {
        };

        @Override
        public ComponentScope getScope() {
            return ComponentScope.Singleton;
        }

        @Override
        public Injectable<AuthenticationContext> getInjectable(ComponentContext context, Context annotation, Type type) {
            return AuthenticationContext.class.equals(type) ? this : null;
        }

        @Override
        public AuthenticationContext getValue() {
            return authenticationContext;
        }
    }

    /** As atlassian-rest does: only @AnonymousAllowed methods (or classes) serve an anonymous caller. */
    private class SignedInFilterFactory implements ResourceFilterFactory {
        @Override
        public List<ResourceFilter> create(AbstractMethod method) {
            if (method.isAnnotationPresent(AnonymousAllowed.class)
                    || method.getResource().isAnnotationPresent(AnonymousAllowed.class)) {
                return null;
            }
            ContainerRequestFilter requestFilter = request -> {
                if (jiraAuthenticationContext().getLoggedInUser() == null) {
                    throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
                }
                return request;
            };
            return Collections.singletonList(new ResourceFilter() {
                @Override
                public ContainerRequestFilter getRequestFilter() {
                    return requestFilter;
                }

                @Override
                public ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }
}
