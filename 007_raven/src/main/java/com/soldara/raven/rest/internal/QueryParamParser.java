package com.soldara.raven.rest.internal;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.rest.internal.chart.InvalidParameterException;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves chart query parameters to the objects they name. A blank parameter gives an empty
 * Optional; a value that names nothing throws {@link InvalidParameterException}.
 */
public final class QueryParamParser {

    private QueryParamParser() {
    }

    /**
     * Tries the value as a user key first, then as a username. Surrounding spaces are ignored for
     * both lookups, but the error message quotes the value as given.
     */
    public static Optional<ApplicationUser> parseUser(String userKey) throws InvalidParameterException {
        if (StringUtils.isBlank(userKey)) {
            return Optional.empty();
        }
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey.trim());
        if (user == null) {
            user = ComponentAccessor.getUserManager().getUserByName(userKey.trim());
        }
        if (user == null) {
            throw new InvalidParameterException("User not found: " + userKey);
        }
        return Optional.of(user);
    }

    /**
     * Scans the components of every project for the id, so the cost grows with the number of
     * projects and components. Projects whose component collection is null are skipped.
     */
    public static Optional<ProjectComponent> parseComponent(Long componentId) throws InvalidParameterException {
        if (componentId == null) {
            return Optional.empty();
        }
        Optional<ProjectComponent> component = ComponentAccessor.getProjectManager().getProjectObjects().stream()
                .map(Project::getComponents)
                .filter(Objects::nonNull)
                .flatMap(components -> components.stream())
                .filter(c -> componentId.equals(c.getId()))
                .findFirst();
        if (!component.isPresent()) {
            throw new InvalidParameterException("Component not found: " + componentId);
        }
        return component;
    }

    /**
     * Matches the priority by id or by name (ignoring case).
     */
    public static Optional<Priority> parsePriority(String priority) throws InvalidParameterException {
        if (StringUtils.isBlank(priority)) {
            return Optional.empty();
        }
        String value = priority.trim();
        // The id must match exactly, and the name matches ignoring case. When several priorities
        // match, the first in the order getPriorities returns wins.
        Optional<Priority> found = ComponentAccessor.getComponent(ConstantsManager.class).getPriorities().stream()
                .filter(p -> value.equals(p.getId()) || value.equalsIgnoreCase(p.getName()))
                .findFirst();
        if (!found.isPresent()) {
            throw new InvalidParameterException("Priority not found: " + priority);
        }
        return found;
    }

    public static Optional<TestRunStatus> parseStatus(String status) throws InvalidParameterException {
        if (StringUtils.isBlank(status)) {
            return Optional.empty();
        }
        TestRunStatus testRunStatus = ComponentAccessor.getOSGiComponentInstanceOfType(TestStatusManager.class)
                .findStatus(status.trim());
        if (testRunStatus == null) {
            throw new InvalidParameterException("Status not found: " + status);
        }
        return Optional.of(testRunStatus);
    }

    /**
     * True for a positive whole number.
     */
    public static boolean isValidNumberOfResults(String numberOfResults) {
        String value = StringUtils.trim(numberOfResults);
        // The length limit keeps the value to at most nine digits, so parseInt cannot overflow.
        // Null, blank, signed values and "0" all give false.
        return StringUtils.isNumeric(value) && value.length() < 10 && Integer.parseInt(value) > 0;
    }
}
