package com.soldara.raven.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.RavenProperties;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Keeps the id of the Jira issue type of each Raven issue type in the plug-in's properties, and resolves
 * issue types through the host's issue type manager.
 */
public class RavenIssueTypeServiceImpl implements RavenIssueTypeService {

    /**
     * Property keys are this prefix plus the enum constant name, e.g. "issue-type-id.TEST", so
     * renaming a constant loses the id stored under the old name.
     */
    private static final String KEY_PREFIX = "issue-type-id.";

    private static IssueTypeManager issueTypeManager() {
        return ComponentAccessor.getComponent(IssueTypeManager.class);
    }

    private static String key(RavenIssueType ravenIssueType) {
        return KEY_PREFIX + ravenIssueType.name();
    }

    @Override
    public String getStoredIssueTypeId(RavenIssueType ravenIssueType) {
        // Null when nothing is stored for the type. The exists check keeps a missing property from
        // reaching get.
        return RavenProperties.exists(key(ravenIssueType)) ? RavenProperties.get(key(ravenIssueType)) : null;
    }

    @Override
    public Optional<String> safeGetStoredIssueTypeId(RavenIssueType ravenIssueType) {
        // A null Raven type yields empty here instead of failing in key().
        return Optional.ofNullable(ravenIssueType).map(this::getStoredIssueTypeId);
    }

    @Override
    public void storeIssueTypeId(RavenIssueType ravenIssueType, String id) {
        RavenProperties.getPropertySet().setString(key(ravenIssueType), id);
    }

    @Override
    public Optional<IssueType> safeGetIssueType(RavenIssueType ravenIssueType) {
        // Optional.map turns a null from the issue type manager into empty, so a stored id that
        // resolves to nothing reads the same as no stored id.
        return safeGetStoredIssueTypeId(ravenIssueType).map(id -> issueTypeManager().getIssueType(id));
    }

    /**
     * Throws IllegalStateException when no issue type is stored for the Raven issue type.
     */
    @Override
    public IssueType getIssueType(RavenIssueType ravenIssueType) {
        // This also throws when an id is stored but the manager resolves it to null.
        return safeGetIssueType(ravenIssueType)
                .orElseThrow(() -> new IllegalStateException("No issue type is configured for " + ravenIssueType));
    }

    @Override
    public Optional<IssueType> safeFindIssueType(RavenIssueType ravenIssueType) {
        return safeGetIssueType(ravenIssueType);
    }

    @Override
    public IssueType findIssueType(RavenIssueType ravenIssueType) {
        return getIssueType(ravenIssueType);
    }

    @Override
    public Optional<RavenIssueType> safeFindIssueTypeDefById(String issueTypeId) {
        if (issueTypeId == null) {
            return Optional.empty();
        }
        // Reads the stored id of every Raven type on each call. If two types store the same id,
        // the one declared first in RavenIssueType wins.
        return Arrays.stream(RavenIssueType.values())
                .filter(type -> issueTypeId.equals(getStoredIssueTypeId(type)))
                .findFirst();
    }

    /**
     * Throws IllegalArgumentException when the id is not the issue type of a Raven issue type.
     */
    @Override
    public RavenIssueType findIssueTypeDefById(String issueTypeId) {
        return safeFindIssueTypeDefById(issueTypeId)
                .orElseThrow(() -> new IllegalArgumentException("Not a Raven issue type: " + issueTypeId));
    }

    @Override
    public Optional<RavenIssueType> safeGetIssueTypeDef(IssueType issueType) {
        return Optional.ofNullable(issueType).flatMap(type -> safeFindIssueTypeDefById(type.getId()));
    }

    @Nullable
    @Override
    public RavenIssueType getIssueTypeDef(IssueType issueType) {
        return safeGetIssueTypeDef(issueType).orElse(null);
    }

    @Override
    public boolean isIssueOfType(@Nullable Issue issue, RavenIssueType... types) {
        // A null issue, or one without an issue type, never matches. Calling with no types also
        // gives false.
        if (issue == null || issue.getIssueType() == null) {
            return false;
        }
        final String issueTypeId = issue.getIssueType().getId();
        // Each stored id is read from the properties once per call and per type, so a newly stored
        // id takes effect at once.
        return Arrays.stream(types).anyMatch(type -> Objects.equals(issueTypeId, getStoredIssueTypeId(type)));
    }

    @Override
    public boolean validateIssueOfType(Issue issue, RavenIssueType... valid) {
        return isIssueOfType(issue, valid);
    }

    @Override
    public boolean isExecutionIssue(Issue issue) {
        return isIssueOfType(issue, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION);
    }

    /**
     * Throws IllegalArgumentException when the issue is not a test execution.
     */
    @Override
    public void validateExecutionIssue(Issue issue) {
        if (!isExecutionIssue(issue)) {
            // The message shows "null" when no issue was passed.
            throw new IllegalArgumentException("Not a test execution: " + (issue == null ? null : issue.getKey()));
        }
    }

    @Override
    public boolean isTest(@Nullable Issue issue) {
        return isIssueOfType(issue, RavenIssueType.TEST);
    }

    @Override
    public boolean isTestSet(@Nullable Issue issue) {
        return isIssueOfType(issue, RavenIssueType.TESTSET);
    }

    @Override
    public boolean isPreCondition(@Nullable Issue issue) {
        return isIssueOfType(issue, RavenIssueType.PRECONDITION);
    }

    @Override
    public boolean isTestExecution(@Nullable Issue issue) {
        return isIssueOfType(issue, RavenIssueType.TESTEXECUTION);
    }

    @Override
    public boolean isSubTaskTestExecution(@Nullable Issue issue) {
        return isIssueOfType(issue, RavenIssueType.SUBTASKTESTEXECUTION);
    }

    @Override
    public boolean isTestPlan(@Nullable Issue issue) {
        return isIssueOfType(issue, RavenIssueType.TESTPLAN);
    }

    @Override
    public boolean isXrayIssue(@Nullable Issue issue) {
        // True for any Raven type, not only the test types checked above.
        return issue != null && safeGetIssueTypeDef(issue.getIssueType()).isPresent();
    }
}
