// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();
    private final Set<Reason> reasons = EnumSet.noneOf(Reason.class);

    public SimpleErrorCollection() {
    }

    public SimpleErrorCollection(String errorMessage, Reason reason) {
        addErrorMessage(errorMessage, reason);
    }

    public SimpleErrorCollection(Collection<String> errorMessages, Reason reason) {
        addErrorMessages(errorMessages);
        addReason(reason);
    }

    public SimpleErrorCollection(Collection<String> errorMessages, Set<String> errorFields) {
        addErrorMessages(errorMessages);
        for (String field : errorFields) {
            errors.put(field, field);
        }
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addError(String field, String message, Reason reason) {
        addError(field, message);
        addReason(reason);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addErrorMessage(String message, Reason reason) {
        addErrorMessage(message);
        addReason(reason);
    }

    public void addErrorMessages(Collection<String> messages) {
        errorMessages.addAll(messages);
    }

    public void addErrorCollection(ErrorCollection other) {
        addErrorMessages(other.getErrorMessages());
        addErrors(other.getErrors());
        reasons.addAll(other.getReasons());
    }

    public void addErrors(Map<String, String> other) {
        errors.putAll(other);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Collection<String> messages) {
        errorMessages.clear();
        errorMessages.addAll(messages);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public void addReason(Reason reason) {
        if (reason != null) {
            reasons.add(reason);
        }
    }

    public void setReasons(Set<Reason> other) {
        reasons.clear();
        reasons.addAll(other);
    }

    public Set<Reason> getReasons() {
        return Collections.unmodifiableSet(reasons);
    }

    @Override
    public String toString() {
        return "Errors: " + errors + "\nError Messages: " + errorMessages;
    }
}
