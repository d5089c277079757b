// Stand-in for the Atlassian REST plug-in API (com.atlassian.plugins.rest.common).
package com.atlassian.plugins.rest.common.interceptor;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;

import java.lang.reflect.InvocationTargetException;

/**
 * A call of a REST resource method, handed along the chain of interceptors.
 */
public interface MethodInvocation {

    HttpContext getHttpContext();

    AbstractResourceMethod getMethod();

    void invoke() throws IllegalAccessException, InvocationTargetException;
}
