/*
 * Uses a session flag so that a feedback message shows once after the request that asked for it.
 * requireFeedbackMessage sets the flag. shouldDismissFeedbackMessage keeps the message only when
 * the query string carries a tracked key and the flag is set, then clears the flag so the next
 * check dismisses it. A null session or request makes every check negative and every write a
 * no-op; session errors are logged and treated as an unset flag.
 */
package com.soldara.raven.webwork;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletMessageDismissalHelper {

    private static final Logger logger = LoggerFactory.getLogger(ServletMessageDismissalHelper.class);
    private final HttpSession session;
    private final HttpServletRequest request;
    private final Collection<String> trackQueryParams;

    public ServletMessageDismissalHelper(@Nullable final HttpSession session,
                                         @Nullable final HttpServletRequest request,
                                         final Collection<String> trackQueryParams) {
        this.session = session;
        this.request = request;
        this.trackQueryParams = trackQueryParams;
    }

    public void requireFeedbackMessage() {
        try {
            Optional.ofNullable(session).ifPresent(session -> session.setAttribute(getSessionAttributeName(), "required"));
        } catch (Exception e) {
            logger.error("Error while setting session attribute", e);
        }
    }

    public boolean shouldDismissFeedbackMessage() {
        // Both conditions must hold, and the flag is cleared before returning false so a reload
        // with the same query string dismisses the message.
        if (urlHasMessageQueryParameter() && requiresFeedbackMessage()) {
            resetMessageTracking();
            return false;
        }
        return true;
    }

    private boolean requiresFeedbackMessage() {
        try {
            // Only presence matters; the stored value is never compared.
            return Optional.ofNullable(session).map(session -> session.getAttribute(getSessionAttributeName()) != null).orElse(false);
        } catch (Exception e) {
            logger.error("Error while getting session attribute", e);
            return false;
        }
    }

    private boolean urlHasMessageQueryParameter() {
        // This is a substring match on the raw query string, so a key anywhere in it counts, even
        // inside a value or a longer parameter name.
        return Optional.ofNullable(request).map(HttpServletRequest::getQueryString).map(s -> trackQueryParams.stream().anyMatch(s::contains)).orElse(false);
    }

    protected void resetMessageTracking() {
        try {
            Optional.ofNullable(session).ifPresent(session -> session.removeAttribute(getSessionAttributeName()));
        } catch (Exception e) {
            logger.error("Error while removing session attribute", e);
        }
    }

    private String getSessionAttributeName() {
        return "RavenRequireMessage";
    }
}
