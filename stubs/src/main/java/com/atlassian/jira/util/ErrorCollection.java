// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Error messages, field errors and their reasons.
 */
public interface ErrorCollection {
    void addError(String field, String message);

    void addError(String field, String message, Reason reason);

    void addErrorMessage(String message);

    void addErrorMessage(String message, Reason reason);

    void addErrorMessages(Collection<String> messages);

    void addErrorCollection(ErrorCollection errors);

    void addErrors(Map<String, String> errors);

    Collection<String> getErrorMessages();

    void setErrorMessages(Collection<String> messages);

    Map<String, String> getErrors();

    boolean hasAnyErrors();

    void addReason(Reason reason);

    void setReasons(Set<Reason> reasons);

    Set<Reason> getReasons();

    enum Reason {
        NOT_FOUND(404), NOT_LOGGED_IN(401), FORBIDDEN(403), VALIDATION_FAILED(400), CONFLICT(409),
        PRECONDITION_FAILED(412), SERVER_ERROR(500), SERVICE_UNAVAILABLE(503);

        private final int httpStatusCode;

        Reason(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public static Reason getWorstReason(Collection<Reason> reasons) {
            Reason worst = null;
            for (Reason reason : reasons) {
                if (worst == null || reason.httpStatusCode > worst.httpStatusCode) {
                    worst = reason;
                }
            }
            return worst;
        }
    }
}
