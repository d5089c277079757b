// Stand-in for the Atlassian REST plug-in API (com.atlassian.plugins.rest.common).
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The interceptors a resource's methods are called through, in order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface InterceptorChain {

    Class<? extends ResourceInterceptor>[] value();
}
