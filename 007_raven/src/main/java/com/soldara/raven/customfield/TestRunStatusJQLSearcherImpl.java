/*
 * Finds the ids of issues whose Test Run Status custom field holds any key built from the given
 * requirement scopes and run statuses. findIssueIds resolves the custom field first.
 * collectStatusKeys then pairs every scope with every status through buildStatusKey and
 * environmentSuffix. searchIssueIdsByKeys sends all keys in a single JQL "in" clause, run as the
 * logged-in user. A missing field throws IllegalStateException, while a failed search is logged
 * and gives an empty list.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunStatusJQLSearcherImpl implements TestRunStatusJQLSearcher {

    private static final Logger logger = LoggerFactory.getLogger(TestRunStatusJQLSearcherImpl.class);

    private final IssueSearcher issueSearcher;

    /**
     * Example: sprint or version "S1", status name "PASS" and suffix " environment:web" format to
     * "S1-PASS environment:web".
     */
    private static final String scopedKeyFormat = "{0}-{1}{2}";
    /**
     * Used when the scope has no sprint or version, so "PASS" with an any-environment scope stays
     * just "PASS".
     */
    private static final String unscopedKeyFormat = "{0}{1}";

    public TestRunStatusJQLSearcherImpl(IssueSearcher issueSearcher) {
        this.issueSearcher = issueSearcher;
    }

    @Override
    public List<Long> findIssueIds(Collection<RequirementScope> requirementScopes, Collection<TestRunStatus> executions) {
        // An absent field is treated as a setup error and throws, rather than returning an empty
        // result.
        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_RUN_STATUS)
                              .map(customField -> searchIssueIds(customField, requirementScopes, executions))
                              .orElseThrow(() -> new IllegalStateException("Test Run Status custom field does not exist"));
    }

    private List<Long> searchIssueIds(CustomField customField, Collection<RequirementScope> requirementScopes, Collection<TestRunStatus> executions) {
        Set<String> statuses = collectStatusKeys(requirementScopes, executions);
        return searchIssueIdsByKeys(customField, statuses);
    }

    private List<Long> searchIssueIdsByKeys(CustomField customField, Set<String> statuses) {
        // All keys go into one "in" clause, so an issue matches if its field value equals any one
        // of them.
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder()
                .where()
                .customField(customField.getIdAsLong())
                .in(statuses.toArray(new String[0]));

        try {
            // The search runs with the current user's visibility; when nobody is logged in, null
            // is passed as the user.
            return issueSearcher.searchIssueIds(jqlClauseBuilder.buildQuery(), UserUtil.getLoggedInUserOpt().orElse(null));
        } catch (SearchException e) {
            logger.error("Error searching tests by test run status", e);
            // A search failure is swallowed here, so callers cannot tell it apart from a search
            // that matched nothing.
            return Collections.emptyList();
        }
    }

    private Set<String> collectStatusKeys(Collection<RequirementScope> requirementScopes, Collection<TestRunStatus> executions) {
        // Collecting into a Set drops keys that several scopes produce alike; no scopes gives no
        // keys.
        return requirementScopes
                .stream()
                .map(scope -> collectKeysForScope(scope, executions))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private Set<String> collectKeysForScope(RequirementScope requirementScope, Collection<TestRunStatus> executions) {
        return executions
                .stream()
                .map(execution -> buildStatusKey(requirementScope, execution))
                .collect(Collectors.toSet());
    }

    /**
     * The key text must match the values stored in the field exactly; a null sprint or version
     * picks the shorter format.
     */
    private String buildStatusKey(RequirementScope requirementScope, TestRunStatus testRunStatus) {
        String sprintOrVersion = requirementScope.getSprintOrVersion();
        if (sprintOrVersion != null) {
            return MessageFormat.format(scopedKeyFormat, sprintOrVersion, testRunStatus.getName(), environmentSuffix(requirementScope));
        } else {
            return MessageFormat.format(unscopedKeyFormat, testRunStatus.getName(), environmentSuffix(requirementScope));
        }
    }

    /**
     * Any-environment is checked first and adds nothing; without-environment adds the label with
     * an empty name; otherwise the environment name follows the label.
     */
    private String environmentSuffix(RequirementScope requirementScope) {
        TestEnvironment testEnvironment = requirementScope.getEnvironment();
        if (testEnvironment.isAnyEnvironment()) {
            return "";
        } else if (testEnvironment.isWithoutEnvironment()) {
            return " environment:";
        } else {
            return " environment:" + testEnvironment.getName();
        }
    }
}
