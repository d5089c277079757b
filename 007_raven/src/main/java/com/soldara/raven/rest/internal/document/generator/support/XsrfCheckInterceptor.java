/*
 * Runs before Jira REST resource methods and applies Jira's XSRF invocation check only to methods
 * annotated with RuntimeMethodMarker. A marked method whose current request fails the check is
 * never invoked. Instead, the call gets a 403 response carrying a translated message. Unmarked
 * methods, and marked ones whose request passes, go straight on to the resource.
 */
package com.soldara.raven.rest.internal.document.generator.support;

import com.atlassian.jira.security.xsrf.XsrfInvocationChecker;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.RuntimeMethodMarker;
import com.soldara.raven.rest.internal.document.generator.beans.MessageBean;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejects calls to annotated resource methods that fail the XSRF check.
 */
public class XsrfCheckInterceptor implements ResourceInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(XsrfCheckInterceptor.class);
    private      I18nResolver i18nResolver;

    private final XsrfInvocationChecker xsrfChecker;

    public XsrfCheckInterceptor(I18nResolver i18nResolver, XsrfInvocationChecker xsrfChecker) {
        this.i18nResolver = i18nResolver;
        this.xsrfChecker  = xsrfChecker;
    }

    @Override
    public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
        // The annotation is looked up on the resolved resource method itself, and methods without
        // it skip the check entirely.
        if (null != invocation.getMethod().getAnnotation(RuntimeMethodMarker.class)) {
            if (!xsrfChecker.checkWebRequestInvocation(ExecutingHttpRequest.get()).isValid()) {
                // Setting the response and returning without invoke makes the 403 response with
                // its message bean the result of the call.
                invocation.getHttpContext().getResponse().setResponse(Response.status(Response.Status.FORBIDDEN).entity(MessageBean.create(i18nResolver.getText("raven.docgen.generic.permission.error.message"))).build());
                logger.error("User has no permission to access to the resource.");
                return;
            }
        }
        // Reached for unmarked methods and for valid requests. Exceptions from the resource method
        // propagate as declared.
        invocation.invoke();
    }
}
