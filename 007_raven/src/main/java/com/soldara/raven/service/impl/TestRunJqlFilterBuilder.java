/*
 * Builds Jira JQL queries that limit an issue search to Test-type issues returned by the
 * `testExecutionTests` function for one test execution issue, and runs such queries to get issue
 * ids. Saved preferences arrive as a pair: the left side is a JSON string of filter tabs and the
 * right side is custom-filter JQL. If the active tab is the advanced one, the user's raw JQL is
 * joined as text with the scope clauses and then parsed. Otherwise the basic filters (text, custom
 * filter, status and assignee) are chained with AND on a clause builder. Each built query also
 * contains the issue and issue-type scope clauses. `findIssueIds` runs a query as the logged-in
 * user.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.TestExecFilterProps;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunJqlFilterBuilder {

    private static final Logger logger = LoggerFactory.getLogger(TestRunJqlFilterBuilder.class);

    /**
     * Used both as the key of the text filter in the preference JSON and as the JQL field name in
     * `addTextClause`.
     */
    private static final String TEXT_KEY = "text";
    private static final String VALUE_KEY = "value";

    private final SearchService searchService;
    private final JqlQueryParser jqlQueryParser;
    private final IssueSearcher issueSearcher;
    private final RavenIssueTypeService issueTypeService;

    public TestRunJqlFilterBuilder(IssueSearcher issueSearcher, final JqlQueryParser jqlQueryParser, final SearchService searchService, RavenIssueTypeService issueTypeService) {
        this.issueSearcher = issueSearcher;
        this.jqlQueryParser = jqlQueryParser;
        this.searchService = searchService;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Returns a query that always holds only the scope clauses, so the Optional is always present.
     * It can still throw `BeanImportException` from `addTestIssueTypeClause` when the Test issue
     * type cannot be found.
     */
    public Optional<Query> buildDefaultQuery(final Issue issue) {
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
        addIssueClause(jqlClauseBuilder, issue);
        addTestIssueTypeClause(jqlClauseBuilder);
        return Optional.of(jqlClauseBuilder.buildQuery());
    }

    /**
     * Returns empty when the left side is blank or the right side is null; an empty right string
     * still passes. A `JSONException` or `JqlParseException` raised while building is logged and
     * turns into empty. A `BeanImportException` is not caught here.
     */
    public Optional<Query> buildQueryFromPreferences(final Issue issue, Pair<String, String> preference) {
        if (StringUtils.isBlank(preference.getLeft()) || preference.getRight() == null) {
            return Optional.empty();
        }
        try {
            // The JSON must hold `activeTab`, plus a `basic` object or an `advanced` string,
            // depending on which tab is active. A missing key throws `JSONException`.
            JSONObject filters = new JSONObject(preference.getLeft());
            if (isAdvancedTab(filters)) {
                return buildAdvancedQuery(issue, filters);
            }
            return buildBasicQuery(issue, preference, filters);
        } catch (JSONException | JqlParseException e) {
            logger.error("Error handling json when building jql to apply filters to search for issues on a test run.", e);
            return Optional.empty();
        }
    }

    /**
     * Each `add*` call uses `defaultAnd`, so the clauses join with AND in this order: text, custom
     * filter, status/assignee, execution scope, then issue type.
     */
    private Optional<Query> buildBasicQuery(Issue issue, Pair<String, String> preference, JSONObject filters) throws JSONException {
        // The basic filters sit under the lower-cased BASIC tab name as a nested JSON object.
        JSONObject basicFilters = filters.getJSONObject(FilterTab.BASIC.toString().toLowerCase());
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
        addTextClause(jqlClauseBuilder, basicFilters);
        addCustomFilterClause(jqlClauseBuilder, preference);
        addTestRunFilterClauses(jqlClauseBuilder, basicFilters, issue);
        addIssueClause(jqlClauseBuilder, issue);
        addTestIssueTypeClause(jqlClauseBuilder);
        return Optional.of(jqlClauseBuilder.buildQuery());
    }

    /**
     * The combined string is parsed only here. A syntax error in the user's JQL propagates as
     * `JqlParseException`, and the public caller maps that to an empty result.
     */
    private Optional<Query> buildAdvancedQuery(Issue issue, JSONObject filters) throws JSONException, JqlParseException {
        JSONObject advancedFilters = getAdvancedJson(filters);
        return Optional.of(jqlQueryParser.parseQuery(buildJqlString(advancedFilters, issue)));
    }

    private boolean isAdvancedTab(JSONObject filters) throws JSONException {
        // Matching is case-insensitive, so any casing of the ADVANCED tab name selects the
        // advanced path.
        return filters.getString("activeTab").equalsIgnoreCase(FilterTab.ADVANCED.toString());
    }

    @NotNull
    private JSONObject getAdvancedJson(JSONObject filters) throws JSONException {
        // Unlike the basic tab, the advanced value is stored as a string that holds JSON, so it is
        // parsed a second time.
        return new JSONObject(filters.getString(FilterTab.ADVANCED.toString().toLowerCase()));
    }

    @NotNull
    private String buildJqlString(JSONObject advancedFilters, Issue issue) throws JSONException {
        // A missing `jql` key throws `JSONException`. A blank value falls back to the scope
        // clauses alone.
        String customJql = advancedFilters.getString("jql");
        String issueJql = buildIssueJqlString(issue);
        if (StringUtils.isBlank(customJql)) {
            return issueJql;
        }
        // The user's JQL is wrapped in parentheses. For example, "a or b" becomes "(a or b)
        // and issue in ...", so the scope applies to every branch.
        return "(" + customJql + ") and " + issueJql;
    }

    @NotNull
    private String buildIssueJqlString(Issue issue) {
        // The scope clauses are rendered back to JQL text through `SearchService`, so they can be
        // joined with the user's raw JQL string before parsing.
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder()
                                                           .where();
        addIssueClause(jqlClauseBuilder, issue);
        addTestIssueTypeClause(jqlClauseBuilder);
        return searchService.getJqlString(jqlClauseBuilder.buildQuery());
    }

    /**
     * Gives an empty list when no user is logged in, so the search is never run anonymously.
     */
    public List<Long> findIssueIds(final Query query) {
        return UserUtil.getLoggedInUserOpt()
                       .map(u -> searchIssueIds(u, query))
                       .orElseGet(Collections::emptyList);
    }

    private List<Long> searchIssueIds(ApplicationUser u, Query query) {
        try {
            // The unlimited pager returns every matching id instead of a single page.
            return issueSearcher.searchIssueIds(query, u, PagerFilter.getUnlimitedFilter());
        } catch (SearchException e) {
            logger.error("Error searching for the right issues with the filters set.", e);
            return Collections.emptyList();
        }
    }

    /**
     * The status value holds a JSON array as text. For example, `["A","B"]` is turned into the
     * function argument `A|B`. An empty string, the literal text `null`, or a JSON error all give
     * an empty string.
     */
    private String getStatusArgument(JSONObject filters) {
        try {
            JSONObject statusPreference = filters.getJSONObject(TestExecFilterProps.TESTRUNSTATUS.getName());
            String statusString = statusPreference.getString(VALUE_KEY);
            if (!"null".equals(statusString) && StringUtils.isNotEmpty(statusString)) {
                Type targetClassType = new TypeToken<List<String>>() {}.getType();
                Gson gson = new Gson();
                List<String> statuses = gson.fromJson(statusString, targetClassType);
                return String.join("|", statuses);
            }
            return "";
        } catch (JSONException e) {
            logger.error("Error handling json when obtaining status argument from preferences", e);
            return "";
        }
    }

    /**
     * The string form of `value` is read only to test for presence. The user key that is looked up
     * is the first element of `value` read as a JSON array. Any JSON error gives empty.
     */
    private Optional<ApplicationUser> getAssigneeUser(JSONObject filters) {
        try {
            JSONObject assigneePreference = filters.getJSONObject(TestExecFilterProps.TESTRUNASSIGNEE.getName());
            String userId = assigneePreference.getString(VALUE_KEY);
            if (!"null".equals(userId) && StringUtils.isNotEmpty(userId)) {
                return UserUtil.getUserByKey(assigneePreference.getJSONArray(VALUE_KEY)
                                                               .get(0)
                                                               .toString());
            }
        } catch (JSONException e) {
            logger.error("Error handling json when obtaining assignee from preferences", e);
        }
        return Optional.empty();
    }

    /**
     * Adds at most one function clause. With an assignee, it is `testExecutionTests(key, status,
     * assigneeKey)`, where status may be an empty string. Without one, the clause is added only if
     * a status argument exists. With neither, nothing is added here, and the later issue clause
     * still scopes the query.
     */
    private void addTestRunFilterClauses(JqlClauseBuilder jqlClauseBuilder, JSONObject filters, Issue issue) {
        String statusArgument = getStatusArgument(filters);
        Optional<ApplicationUser> assignee = getAssigneeUser(filters);
        assignee.ifPresentOrElse(applicationUser -> jqlClauseBuilder.defaultAnd()
                                                                    .addFunctionCondition("issue",
                                                                                          Operator.IN,
                                                                                          "testExecutionTests",
                                                                                          issue.getKey(),
                                                                                          statusArgument,
                                                                                          applicationUser.getKey()),
                                 () -> {
                                     if (StringUtils.isNotEmpty(statusArgument)) {
                                         jqlClauseBuilder.defaultAnd()
                                                         .addFunctionCondition("issue",
                                                                               Operator.IN,
                                                                               "testExecutionTests",
                                                                               issue.getKey(),
                                                                               statusArgument);
                                     }
                                 });
    }

    /**
     * Parses the custom-filter JQL and ANDs its where clause into the builder. An empty string or
     * a parse error adds nothing, and the query goes on without it.
     */
    private void addCustomFilterClause(JqlClauseBuilder jqlClauseBuilder, Pair<String, String> preference) {
        String jqlString = preference.getRight();
        if (StringUtils.isNotEmpty(jqlString)) {
            try {
                Query query = jqlQueryParser.parseQuery(jqlString);
                // A parsed query with no where clause, such as one holding only ordering,
                // contributes no condition.
                if (query.getWhereClause() != null) {
                    jqlClauseBuilder.defaultAnd()
                                    .addClause(query.getWhereClause());
                }
            } catch (JqlParseException e) {
                logger.error("Error parsing a jql query on customFilter.", e);
            }
        }
    }

    private void addTextClause(JqlClauseBuilder jqlClauseBuilder, JSONObject filters) {
        try {
            String text = filters.getJSONObject(TEXT_KEY)
                                 .getString(VALUE_KEY);
            if (!"null".equals(text) && StringUtils.isNotEmpty(text)) {
                // Produces a `text ~ value` condition on the free-text field.
                jqlClauseBuilder.defaultAnd()
                                .addCondition(TEXT_KEY)
                                .like(text);
            }
        } catch (JSONException e) {
            logger.error("Error handling json when when adding text clause to the jql.", e);
        }
    }

    private void addIssueClause(JqlClauseBuilder jqlClauseBuilder, Issue issue) {
        // This scope clause keeps results to issues returned by `testExecutionTests` for this
        // execution's key.
        jqlClauseBuilder.defaultAnd()
                        .addFunctionCondition("issue", Operator.IN, "testExecutionTests", issue.getKey());
    }

    private void addTestIssueTypeClause(final JqlClauseBuilder jqlClauseBuilder) {
        // Uses the id of the Test issue type. If that type is missing, an unchecked
        // `BeanImportException` is thrown, and no method here catches it.
        String testIssueTypeId = issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                                                 .map(IssueConstant::getId)
                                                 .orElseThrow(() -> new BeanImportException("Test issue type not found."));
        jqlClauseBuilder.defaultAnd()
                        .issueType(testIssueTypeId);
    }
}
