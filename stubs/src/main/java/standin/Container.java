// Stand-in host (not Atlassian code): the plug-in's component container. Like Jira's, it creates each
// component by the public constructor with the most parameters it can satisfy, each found by type among
// the plug-in's components and the host's services.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.atlassian.jira.component.ComponentAccessor;

public class Container implements ComponentAccessor.Worker {
    private final List<Object> instances = new ArrayList<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Set<Class<?>> creating = new HashSet<>();

    /** Adds a host service or a ready object. */
    public synchronized void add(Object instance) {
        instances.add(instance);
    }

    /** Declares a plug-in component; it is created when first asked for. */
    public synchronized void addComponent(Class<?> componentClass) {
        componentClasses.add(componentClass);
    }

    @Override
    public synchronized <T> T getComponent(Class<T> type) {
        for (Object instance : instances) {
            if (type.isInstance(instance)) {
                return type.cast(instance);
            }
        }
        for (Class<?> componentClass : componentClasses) {
            if (type.isAssignableFrom(componentClass)) {
                Object component = create(componentClass);
                instances.add(component);
                return type.cast(component);
            }
        }
        return null;
    }

    /** Hands an object the components its one-parameter setters name by type, as Jira's autowiring does. */
    public <T> T autowire(T object) {
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
                Object component = getComponent(method.getParameterTypes()[0]);
                if (component != null) {
                    try {
                        method.invoke(object, component);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot call " + method, e);
                    }
                }
            }
        }
        return object;
    }

    /** Creates an object by its public constructor with the most parameters that can be satisfied. */
    public synchronized <T> T create(Class<T> type) {
        if (!creating.add(type)) {
            throw new IllegalStateException("circular dependency on " + type.getName());
        }
        try {
            Constructor<?>[] constructors = type.getConstructors();
            Arrays.sort(constructors, Comparator.comparingInt((Constructor<?> c) -> c.getParameterCount()).reversed());
            for (Constructor<?> constructor : constructors) {
                Object[] arguments = new Object[constructor.getParameterCount()];
                boolean satisfied = true;
                for (int i = 0; i < arguments.length && satisfied; i++) {
                    arguments[i] = getComponent(constructor.getParameterTypes()[i]);
                    satisfied = arguments[i] != null;
                }
                if (satisfied) {
                    return type.cast(constructor.newInstance(arguments));
                }
            }
            throw new IllegalStateException("no constructor of " + type.getName() + " can be satisfied");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e.getCause() != null ? e.getCause() : e);
        } finally {
            creating.remove(type);
        }
    }
}
