/*
 * Maps test issues to user keys taken from a chosen assignee source, and turns usernames or
 * sentinel values into stored user keys. The source is either a user custom field id or one of the
 * sentinel strings meaning the issue's own assignee or reporter. The two "unassigned" sentinels
 * pass through the resolve methods as null for "-1" or as the unassigned marker. A user that
 * cannot be found raises UserNotFoundException with a localized message.
 */
package com.soldara.raven.service.impl;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserIdentity;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.service.TestRunAssigneeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TestRunAssigneeServiceImpl implements TestRunAssigneeService {

    /**
     * Sentinels are matched by exact string in the switch statements. UNASSIGNED_ID maps to null
     * in unassignedValue, while UNASSIGNED maps to itself.
     */
    private static final String UNASSIGNED = "␞unassigned␞";
    private static final String UNASSIGNED_ID = "-1";
    private static final String ASSIGNEE = "␞assignee␞";
    private static final String REPORTER = "␞reporter␞";

    private final CustomFieldManager customFieldManager;
    private final I18nHelper i18nHelper;
    private final UserManager userManager;

    public TestRunAssigneeServiceImpl(final CustomFieldManager customFieldManager,
                                      final I18nHelper i18nHelper,
                                      final UserManager userManager) {
        this.customFieldManager = customFieldManager;
        this.i18nHelper = i18nHelper;
        this.userManager = userManager;
    }

    @Override
    public Map<Long, String> collectAssignees(final Set<Issue> issues, final String assigneeFieldId) {
        // The result is keyed by issue id, and the merge function keeps the first value if an id
        // repeats. A custom field with no value gives an empty string, not a missing entry.
        return issues.stream().map(i -> getAssigneePair(i, assigneeFieldId)).collect(Collectors.toMap(Pair::getKey, Pair::getValue, (a, b) -> a));
    }

    @Override
    public String getUserFieldValue(final String assigneeFieldValue, final Issue issue) {
        // Note the argument order: the field source comes first and the issue second, the reverse
        // of getAssigneePair.
        final Pair<Long, String> longStringPair = getAssigneePair(issue, assigneeFieldValue);
        return longStringPair.getValue();
    }

    @Override
    public String resolveAssignee(@Nullable final String username) throws UserNotFoundException {
        // Null, empty or whitespace input is returned unchanged rather than rejected.
        if (StringUtils.isBlank(username)) {
            return username;
        }
        // Example: "-1" gives null and the UNASSIGNED marker gives the marker. The ASSIGNEE and
        // REPORTER sentinels are special but count as assigned, so they fall through to the user
        // lookup.
        if (isSpecialAssignee(username) && !isAssignedValue(username)) {
            return unassignedValue(username);
        }

        // Treats the input as a user key and returns the key of the user found.
        return Optional.ofNullable(userManager.getUserByKey(username))
                .map(ApplicationUser::getKey)
                .orElseThrow(() -> new UserNotFoundException(i18nHelper.getText("test-run.assinee.not.found", username)));
    }

    @Override
    public String resolveReporter(@Nullable final String username) throws UserNotFoundException {
        if (StringUtils.isBlank(username)) {
            return username;
        }
        if (isSpecialAssignee(username) && !isAssignedValue(username)) {
            return unassignedValue(username);
        }

        // Unlike resolveAssignee, this treats the input as a username and converts it to that
        // user's key.
        return userManager.getUserIdentityByUsername(username).map(UserIdentity::getKey)
                .orElseThrow(() -> new UserNotFoundException(i18nHelper.getText("test-run.assinee.not.found", username)));
    }

    private Pair<Long, String> getAssigneePair(@Nonnull final Issue issue,
                                               @Nonnull final String assigneeFieldValue) {
        // Only the ASSIGNEE and REPORTER sentinels read the issue's built-in fields. Every other
        // value, including the unassigned sentinels, is treated as a custom field id.
        if (isSpecialAssignee(assigneeFieldValue) && isAssignedValue(assigneeFieldValue)) {
            return getSpecialAssignee(assigneeFieldValue, issue);
        }

        final Optional<String> fieldValue =
                CustomFieldUtil.getUserCustomFieldValue(issue, assigneeFieldValue, customFieldManager);

        return Pair.of(issue.getId(), fieldValue.orElse(""));
    }

    private String unassignedValue(final String username) {
        if (UNASSIGNED_ID.equals(username)) {
            return null;
        }

        return UNASSIGNED;
    }

    private Pair<Long, String> getSpecialAssignee(final String assigneeFieldValue, final Issue issue) {
        // Reached only for ASSIGNEE or REPORTER, so the trailing null is not returned through
        // getAssigneePair.
        switch (assigneeFieldValue) {

            case ASSIGNEE:
                return Pair.of(issue.getId(), getAssigneeKey(issue));
            case REPORTER:
                return Pair.of(issue.getId(), getReporterKey(issue));
        }
        return null;
    }

    private boolean isSpecialAssignee(final String assigneeFieldValue) {
        // A switch on a String throws NullPointerException on null, so callers must not pass null
        // here; the resolve methods guard against this with the blank check.
        switch (assigneeFieldValue) {
            case UNASSIGNED:
            case UNASSIGNED_ID:
            case ASSIGNEE:
            case REPORTER:
                return true;
        }
        return false;
    }

    private boolean isAssignedValue(final String assigneeFieldValue) {
        switch (assigneeFieldValue) {
            case UNASSIGNED:
            case UNASSIGNED_ID:
                return false;
        }
        return true;
    }

    private String getAssigneeKey(final Issue issue) {
        // An issue with no assignee yields the UNASSIGNED marker rather than an empty string,
        // unlike an empty custom field.
        return Optional.ofNullable(issue.getAssignee()).map(ApplicationUser::getKey).orElse(UNASSIGNED);
    }

    private String getReporterKey(final Issue issue) {
        return Optional.ofNullable(issue.getReporter()).map(ApplicationUser::getKey).orElse(UNASSIGNED);
    }
}
