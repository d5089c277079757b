/*
 * Runs a before/chain/after template for HTTP request and response pairs and passes any other pair
 * straight down the chain. doBefore runs first, then the chain, then doAfter, and a failing hook
 * is caught and logged instead of failing the request. Repeated hook failures are throttled: the
 * same exception class and message is logged as an error at most once per hour, and as info
 * otherwise. The throttle state lives in two volatile fields shared by every request that passes
 * through one filter instance.
 */
package com.soldara.raven.servlet.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServletFilter implements Filter {

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final long TIME_BETWEEN_REPEATING_MESSAGES = 1000 * 60 * 60; // 1 HOUR

    /**
     * Created per instance from the runtime class, so log lines from a subclass carry the subclass
     * name.
     */
    private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    /**
     * Signature and time of the last problem logged as an error, shared across all concurrent
     * requests through this instance.
     */
    private volatile String myLastErrorSignature;
    private volatile long myLastErrorTime;

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        // The template runs only when both objects are HTTP types.
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
            doHttpFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse, filterChain);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    protected void doHttpFilter(@NotNull final HttpServletRequest request,
                                @NotNull final HttpServletResponse response,
                                @NotNull final FilterChain chain) throws IOException, ServletException {


        // If doBefore fails, success is false and doAfter is skipped, but the chain still runs.
        final boolean success = doBeforeSafe(request, response);   // catches and logs failures

        // Stays false when chain.doFilter throws; in that case the finally block still calls
        // doAfter and then the exception propagates.
        boolean chainCompleted = false;
        try {
            chain.doFilter(request, response);
            chainCompleted = true;
        } finally {
            if (success) {
                doAfterSafe(request, response, chainCompleted);   // catches and logs failures
            }

        }
    }

    /**
     * Returns true only when doAfter returns normally; any Throwable, including Errors, goes to
     * handleThrowable.
     */
    protected final boolean doAfterSafe(@NotNull final HttpServletRequest request,
                                        @NotNull final HttpServletResponse response,
                                        final boolean chainCompleted) {
        boolean success = false;
        try {
            doAfter(request, response, chainCompleted);
            success = true;
        } catch (Throwable e) {
            handleThrowable(e);
        }
        return success;
    }

    protected final boolean doBeforeSafe(@NotNull final HttpServletRequest request,
                                         @NotNull final HttpServletResponse response) {
        boolean success = false;
        try {
            doBefore(request, response);
            success = true;
        } catch (Throwable e) {
            handleThrowable(e);
        }
        return success;

    }

    /**
     * A null is ignored and ThreadDeath is rethrown, so a thread stop is not swallowed; any other
     * failure inside logging itself is dropped.
     */
    protected void handleThrowable(final Throwable e) {
        if (e == null) {
            return;
        }

        if (e instanceof ThreadDeath) {
            throw (ThreadDeath) e;
        }

        try {
            if (shouldBeLoggedAsError(e)) {
                LOG.error("servlet-filter problem", e);
            } else if (LOG.isInfoEnabled()) {
                LOG.info("servlet-filter problem", e);
            }
        } catch (final Throwable logThrowable) {
            if (logThrowable instanceof ThreadDeath) {
                throw (ThreadDeath) logThrowable;
            }
        }
    }

    /**
     * Example with a one-hour window: a problem with signature "IllegalStateException: boom" at
     * t=0 logs as error; the same at t=30 min logs as info and leaves the fields unchanged; at
     * t=61 min it logs as error again and resets the time. Any different signature in between also
     * resets, so alternating A, B, A each log as error.
     */
    protected boolean shouldBeLoggedAsError(final Throwable e) {
        final String myCurrentErrorSignature = getThrowableSignature(e);
        final long now = System.currentTimeMillis();
        if (myCurrentErrorSignature.equals(myLastErrorSignature) && (now - myLastErrorTime) < TIME_BETWEEN_REPEATING_MESSAGES) {
            return false;
        }

        myLastErrorSignature = myCurrentErrorSignature;
        myLastErrorTime = now;
        return true;
    }

    @NotNull
    protected String getThrowableSignature(@NotNull final Throwable e) {
        // The class name, plus ": message" only when the message is non-null and non-empty, e.g.
        // "java.lang.IllegalStateException: boom" or just "java.lang.IllegalStateException".
        String message = e.getClass().getName();
        final String messageString = e.getMessage();
        if (messageString != null && messageString.length() > 0) {
            message += ": " + messageString;
        }
        return message;
    }


    /**
     * Called after the chain; failures are caught and logged by <tt>doAfterSafe</tt>.
     *
     * @param request        wrapped request
     * @param response       wrapped response
     * @param chainCompleted true if chain was not broken in the middle by some filter/servlet
     */
    protected void doAfter(@NotNull final HttpServletRequest request,
                           @NotNull final HttpServletResponse response,
                           final boolean chainCompleted) {

    }


    /**
     * Called before the chain; failures are caught and logged by <tt>doBeforeSafe</tt>.
     *
     * @param request  wrapped request
     * @param response wrapped response
     */
    protected void doBefore(@NotNull final HttpServletRequest request,
                            @NotNull final HttpServletResponse response) {

    }


}
