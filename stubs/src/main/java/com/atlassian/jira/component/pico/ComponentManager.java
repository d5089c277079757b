// Stand-in for the Jira host API (com.atlassian.jira.component.pico).
package com.atlassian.jira.component.pico;

import com.atlassian.jira.component.ComponentAccessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds objects the way the host's container does: each constructor parameter is taken from the given extra
 * arguments first, then from the registered components.
 */
public class ComponentManager
{
    private static final ComponentManager INSTANCE = new ComponentManager();

    public static ComponentManager getInstance()
    {
        return INSTANCE;
    }

    public <T> T loadComponent(Class<T> type, Collection<?> extraParameters)
    {
        for (Constructor<?> constructor : type.getConstructors())
        {
            List<Object> extras = new ArrayList<>(extraParameters);
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            boolean complete = true;
            for (int i = 0; i < parameterTypes.length && complete; i++)
            {
                arguments[i] = takeExtra(extras, parameterTypes[i]);
                if (arguments[i] == null)
                {
                    arguments[i] = ComponentAccessor.getComponent(parameterTypes[i]);
                }
                complete = arguments[i] != null;
            }
            if (complete)
            {
                try
                {
                    return type.cast(constructor.newInstance(arguments));
                }
                catch (InstantiationException | IllegalAccessException | InvocationTargetException e)
                {
                    throw new IllegalStateException("Cannot create " + type.getName(), e);
                }
            }
        }
        throw new IllegalStateException("No constructor of " + type.getName() + " can be satisfied");
    }

    private static Object takeExtra(List<Object> extras, Class<?> parameterType)
    {
        for (int i = 0; i < extras.size(); i++)
        {
            if (parameterType.isInstance(extras.get(i)))
            {
                return extras.remove(i);
            }
        }
        return null;
    }
}
