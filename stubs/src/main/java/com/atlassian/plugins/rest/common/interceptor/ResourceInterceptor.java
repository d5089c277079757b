// Stand-in for the Atlassian REST plug-in API (com.atlassian.plugins.rest.common).
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs around the call of a REST resource method.
 */
public interface ResourceInterceptor {

    void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException;
}
