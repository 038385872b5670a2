/*
 * Wraps Service Desk API lookups so callers get plain objects or null instead of Either results.
 * Three service methods (getServiceDeskById, getPortalForId, getPortalForProject) are not called
 * directly. They are located once by name, through reflection on the injected services' runtime
 * classes, when the constructor runs, and are invoked reflectively afterwards. The other two
 * lookups call the service API directly. Service desk listing walks pages of 100 until a page
 * comes back short.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.servicedesk;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DefaultServiceDeskCompatibilityHelper implements ServiceDeskCompatibilityHelper
{
    private ServiceDeskService serviceDeskService;
    private PortalService portalService;

    /**
     * Reflective handles cached by the constructor. Each is null when no method of that name is
     * declared on the service's runtime class.
     */
    private Method serviceDeskByIdMethod;
    private Method portalForIdMethod;
    private Method portalForProjectMethod;

    public DefaultServiceDeskCompatibilityHelper(ServiceDeskService serviceDeskService, PortalService portalService)
    {
        this.serviceDeskService = serviceDeskService;
        this.portalService = portalService;
        // Both services must already be assigned, since each lookup reads the class of its
        // service.
        serviceDeskByIdMethod = getServiceDeskByIdMethod();
        portalForIdMethod = getPortalForIdMethod();
        portalForProjectMethod = getPortalForProjectMethod();
    }

    /**
     * Scans only the methods declared on the runtime class itself, not inherited ones. It returns
     * the first name match in the order getDeclaredMethods gives, which Java does not specify, so
     * overloads with different parameters are not told apart.
     */
    private Method getServiceDeskByIdMethod()
    {
        Class<?> clazz = serviceDeskService.getClass();
        Method[] methods = clazz.getDeclaredMethods();
        try
        {
            for (Method method : methods)
            {
                if ("getServiceDeskById".equals(method.getName()))
                {
                    return method;
                }
            }
            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same name scan as getServiceDeskByIdMethod, applied to the portal service's runtime class.
     */
    private Method getPortalForIdMethod()
    {
        Class<?> clazz = portalService.getClass();
        Method[] methods = clazz.getDeclaredMethods();
        try
        {
            for (Method method : methods)
            {
                if ("getPortalForId".equals(method.getName()))
                {
                    return method;
                }
            }
            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same name scan again on the portal service's class, for the project-based portal lookup.
     */
    private Method getPortalForProjectMethod()
    {
        Class<?> clazz = portalService.getClass();
        Method[] methods = clazz.getDeclaredMethods();
        try
        {
            for (Method method : methods)
            {
                if ("getPortalForProject".equals(method.getName()))
                {
                    return method;
                }
            }
            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get all service desks from the start index on, fetching pages of 100
     * @param user {@link ApplicationUser}
     * @param start Start index
     * @return List&lt;{@link ServiceDesk}&gt; List
     */
    private List<ServiceDesk> getPagedServiceDesks(final ApplicationUser user, int start)
    {
        List<ServiceDesk> serviceDesks = new ArrayList<ServiceDesk>();
        // Asks for up to 100 desks from offset start. A Left error result adds nothing for this
        // page and ends the walk.
        Either<AnError, PagedResponse<ServiceDesk>> serviceDesksEither = serviceDeskService.getServiceDesks(user, new SimplePagedRequest(start, 100));
        if (serviceDesksEither.right().isDefined())
        {
            PagedResponse<ServiceDesk> pagedResponse = serviceDesksEither.getOrNull();
            if (pagedResponse != null)
            {
                serviceDesks.addAll(pagedResponse.getResults());
                // A full page means more desks may follow, so the next offset is fetched
                // recursively and appended. With 250 desks, the calls cover 0 to 99, 100 to 199
                // and 200 to 249, and the 50-item page stops the recursion. With exactly 200
                // desks, a third call is still made and stops when it brings fewer than 100.
                if (pagedResponse.getResults().size() == 100)
                {
                    serviceDesks.addAll(getPagedServiceDesks(user, start + 100));
                }
            }
        }
        return serviceDesks;
    }

    @Override
    public ServiceDesk getServiceDeskById(ApplicationUser user, int serviceDeskId)
    {
        try
        {
            // The int id is boxed and passed after the user. The cast relies on the found method
            // returning an Either with the desk on the right.
            Either<AnError, ServiceDesk> serviceDeskEither = (Either<AnError, ServiceDesk>) serviceDeskByIdMethod.invoke
                    (serviceDeskService, user, serviceDeskId);
            // The right side holds the desk; a Left error gives null.
            return serviceDeskEither.right().isDefined() ? serviceDeskEither.getOrNull() : null;
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (InvocationTargetException e)
        {
            // An exception thrown inside the invoked service method arrives wrapped here and is
            // turned into null.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<ServiceDesk> getServiceDesks(final ApplicationUser user)
    {
        // Starts the paged walk at offset 0, so the list holds every desk the service returns for
        // this user.
        return getPagedServiceDesks(user, 0);
    }

    @Override
    public ServiceDesk getServiceDeskForProject(ApplicationUser user, Project project)
    {
        // Called directly on the service, unlike the reflective lookups; a Left result gives null.
        Either<AnError, ServiceDesk> serviceDeskEither = serviceDeskService.getServiceDeskForProject(user, project);
        return serviceDeskEither.right().isDefined() ? serviceDeskEither.getOrNull() : null;
    }

    @Override
    public Portal getPortalForId(ApplicationUser user, int portalId)
    {
        try
        {
            // Invoked with the user and the boxed portal id; a Left result gives null.
            Either<AnError, Portal> portalEither = (Either<AnError, Portal>) portalForIdMethod.invoke(portalService,
                    user, portalId);
            return portalEither.right().isDefined() ? portalEither.getOrNull() : null;
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Portal getPortalForProject(ApplicationUser user, Project project)
    {
        try
        {
            // Invoked with the user and the project; a Left result or a reflection exception gives
            // null.
            Either<AnError, Portal> portalEither = (Either<AnError, Portal>) portalForProjectMethod.invoke(portalService,
                    user, project);
            return portalEither.right().isDefined() ? portalEither.getOrNull() : null;
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
