package com.soldara.raven.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls of members that not every host version declares.
 */
public final class ReflectionUtils
{
    private ReflectionUtils()
    {
    }

    /**
     * The result of the public no-argument method of that name, null when the object has none or the call fails.
     */
    public static Object invokeMethod(Object target, String methodName)
    {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds public methods only, inherited ones included. A method of that name
            // that takes arguments is not matched.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // An exception thrown by the method itself also gives null, the same as a method that
            // returns null.
            return null;
        }
    }
}
