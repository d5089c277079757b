/*
 * Implements the JQL list function defectsCreatedDuringTestExecution, which resolves its first
 * argument to either one test execution issue or a saved filter and returns the ids of defects
 * recorded against the matching executions as issue literals. parseOperand is shared by validate
 * and getValues, so both see the same resolution: an issue by numeric id or key first, otherwise a
 * filter by id or by unique case-insensitive name. An optional second argument holds
 * pipe-separated usernames that keep only defects assigned to one of them. For a filter, getValues
 * narrows its query to the two test execution issue types and pages through the results, gathering
 * defects for each execution.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the defects that were created during a certain test execution.
 */
public class DefectsCreatedDuringTestExecutionFunction implements JqlFunction {

    private static final String FUNCTION_NAME = "defectsCreatedDuringTestExecution";

    private static final Logger logger = LoggerFactory.getLogger(DefectsCreatedDuringTestExecutionFunction.class);

    /**
     * Set by init and read by validate for localized error texts; volatile so the value written at
     * plugin initialisation is visible to the threads that run queries.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final RavenIssueTypeService issueTypeService;

    private final IssueManager issueManager;

    private final SearchRequestManager searchRequestManager;

    private final SearchService searchService;

    private final DefectService defectService;

    /**
     * Number of test executions fetched per search page in searchDefectIds; it is not a cap on the
     * number of results.
     */
    private static final int PAGE_SIZE = 1000;

    public DefectsCreatedDuringTestExecutionFunction(RavenIssueTypeService issueTypeService,
            IssueManager issueManager, SearchRequestManager searchRequestManager,
            SearchService searchService, DefectService defectService) {
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.searchRequestManager = searchRequestManager;
        this.searchService = searchService;
        this.defectService = defectService;
    }

    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    /**
     * Resolves the raw arguments into an issue or filter plus optional usernames without reporting
     * any error; judging the result is left to validate. With no arguments the bundle keeps
     * whatever defaults its constructor sets.
     */
    private DefectsCreatedDuringTestExecutionParams parseOperand(FunctionOperand operand) {
        DefectsCreatedDuringTestExecutionParams bundledParams = new DefectsCreatedDuringTestExecutionParams(this);

        List<String> args = operand.getArgs();
        if (args.size() > 0) {

            // Only with exactly two arguments: "qa1|qa2" becomes ["qa1", "qa2"]. Entries are not
            // trimmed here, but the assignee comparison trims them.
            if (args.size() == 2) {
                bundledParams.usernames = Arrays.asList(args.get(1).split("\\|"));
            }

            String filterName = args.get(0).trim();

            // Try to fetch the issue by id first...
            MutableIssue issue;
            // A numeric argument such as "10200" is looked up as an issue id; anything else, such
            // as "PRJ-12", is looked up as an issue key.
            try {
                long id = Long.parseLong(filterName);
                issue = issueManager.getIssueObject(id);
            } catch (NumberFormatException e) {
                // Fetch by issue key
                issue = issueManager.getIssueObject(filterName);
            }

            bundledParams.issue = issue;

            // Fetch by search request if necessary
            if (issue == null) {
                SearchRequest filter = null;
                try {
                    long id = Long.parseLong(filterName);
                    filter = searchRequestManager.getSearchRequestById(id);
                } catch (NumberFormatException e) {
                    // the filter may be defined by name
                }
                // Reached for non-numeric text and also for a numeric id with no such filter, in
                // which case the digits are tried as a filter name.
                if (filter == null) {
                    // Fetch by name
                    List<SearchRequest> filters = searchRequestManager.findByNameIgnoreCase(filterName);
                    // A name matching zero or several filters leaves the filter null, so an
                    // ambiguous name resolves to nothing rather than to the first match.
                    filter = filters.size() == 1 ? filters.get(0) : null;
                }
                bundledParams.searchRequest = filter;
            }

        }

        return bundledParams;
    }

    /**
     * Re-parses the operand and checks the argument count, that each username exists, and that the
     * first argument is a test execution or a resolvable filter; several errors can be collected
     * in one pass.
     */
    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand functionOperand,
            @Nonnull TerminalClause terminalClause) {

        MessageSet messages = new MessageSetImpl();
        DefectsCreatedDuringTestExecutionParams bundledParams = parseOperand(functionOperand);

        List<String> args = functionOperand.getArgs();

        // Returns at once because every later check reads args.get(0).
        if (args.size() == 0) {
            messages.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.defectsCreatedDuringTestExecution.bad-num-arguments.noargs",
                    functionOperand.getName()));
            return messages;
        }

        // With more than two arguments only this error is reported; the user and issue checks are
        // skipped.
        if (args.size() > 2) {
            messages.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.defectsCreatedDuringTestExecution.bad-num-arguments.multiple-filters"));
        } else if (args.size() >= 1) {

            if (!bundledParams.usernames.isEmpty()){
                for (String username : bundledParams.usernames) {
                    // Each unknown username yields its own error, so "x|y" with both missing gives
                    // two messages.
                    if (UserUtils.getUser(username) == null) {
                        messages.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                                "jqlfunc.defectsCreatedDuringTestExecution.unexisting-user", username));
                    }
                }
            }

            // First argument: issue or filter
            String argument = args.get(0).trim();

            // When no issue matched, the argument must name a filter or be the id of an existing
            // filter.
            if (bundledParams.issue == null) {

                // The error needs both no filter whose name matches and no filter resolved by
                // parseOperand, so a filter found by id also counts as a match.
                List<SearchRequest> searchReqs = searchRequestManager.findByNameIgnoreCase(argument);
                if (searchReqs.size() == 0 && bundledParams.searchRequest == null) {
                    messages.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.defectsCreatedDuringTestExecution.no-filters"));
                }

            } else {

                // Not a test execution - add error
                if (issueTypeService.getIssueTypeDef(bundledParams.issue.getIssueType()) != RavenIssueType.TESTEXECUTION &&
                    issueTypeService.getIssueTypeDef(bundledParams.issue.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION) {
                    // An issue of any other type, for example a plain Test, is rejected with its
                    // key in the message; the standalone and the sub-task execution types are both
                    // accepted.
                    messages.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                            "jqlfunc.defectsCreatedDuringTestExecution.bad-num-arguments.not-a-test",
                            bundledParams.issue.getKey()));
                }

            }

        }

        return messages;
    }

    /**
     * Concatenates the per-issue results without removing duplicates, so a defect linked to two
     * executions would appear twice.
     */
    private List<Long> collectDefectIds(List<Issue> issues, List<String> usernames) {
        ArrayList<Long> defectIds = new ArrayList<>();
        for (Issue i : issues) {
            defectIds.addAll(collectDefectIdsForIssue(i, usernames));
        }
        return defectIds;
    }

    /**
     * Loads the defect issues whose ids DefectService reports for the given issue, then filters
     * them by assignee when usernames were given.
     */
    private List<Long> collectDefectIdsForIssue(Issue issue, List<String> usernames) {
        ArrayList<Long> defectIds = new ArrayList<>();

        List<MutableIssue> defects = issueManager.getIssueObjects(defectService.getDefectIds(issue));
        for (Issue defect: defects) {
            // An empty username list means no user filter, so every defect is kept.
            if (usernames.isEmpty()) {
                defectIds.add(defect.getId());
            } else {
                for (String username : usernames) {
                    // Unassigned defects never match a username. The comparison trims the argument
                    // and ignores case, so " QA1" matches assignee qa1; a username listed twice
                    // adds the same defect twice.
                    if (defect.getAssignee() != null &&
                            username.trim().toLowerCase().equals(defect.getAssignee().getUsername().toLowerCase())) {
                        defectIds.add(defect.getId());
                    }
                }
            }
        }

        return defectIds;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
            @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {

        DefectsCreatedDuringTestExecutionParams bundledParams = parseOperand(functionOperand);

        List<Long> defectIds = new ArrayList<>();
        // Only errors already stored in the bundle stop evaluation here; the checks made by
        // validate go into a separate message set and are not repeated.
        if (bundledParams.messages.hasAnyErrors()) {
            return Collections.emptyList();
        }

        // Fetch defects for given issue
        if (bundledParams.issue != null) {
            defectIds.addAll(collectDefectIdsForIssue(bundledParams.issue, bundledParams.usernames));

        // Fetch defects based on search request if necessary
        } else if (bundledParams.searchRequest != null) {
            // The filter's own query is wrapped so only test execution issues, standalone or
            // sub-task, are searched; filter 10100 becomes "filter = 10100 AND issuetype in (both
            // type ids)".
            List<String> testIssueTypeIds = new ArrayList<>();
            testIssueTypeIds.add(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId());
            testIssueTypeIds.add(issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION).getId());

            // Adds issue type requirement for the "Test Executions" issue type to the JQL user-given query
            JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
            queryBuilder.where().savedFilter().eq().number(bundledParams.searchRequest.getId()).
                    and().issueType().in().strings(testIssueTypeIds);

            // On a SearchException the error is logged and no defects come from the filter,
            // instead of the whole query failing.
            try {
                Query originalQuery = queryBuilder.buildQuery();
                defectIds.addAll(searchDefectIds(queryCreationContext.getApplicationUser(),originalQuery, bundledParams));
            } catch (SearchException e) {
                logger.error("Error applying search filter", e);
            }

        }

        // Each defect id becomes a QueryLiteral tied to this operand through
        // DefectIdToLiteralFunction; the copy into a new list evaluates the lazy transform once.
        return Lists.newArrayList(Iterables.transform(defectIds, new DefectIdToLiteralFunction(this, functionOperand)));

    }

    /**
     * Counts the matching test executions first, then walks them in page-aligned windows of
     * PAGE_SIZE: with a count of 2500 it requests pages starting at 0, 1000 and 2000 and stops
     * when start reaches 3000. The list is presized to the execution count, not the defect count.
     */
    private List<Long> searchDefectIds(ApplicationUser searcher, Query testQuery,
            DefectsCreatedDuringTestExecutionParams bundledQueryParams) throws SearchException {
        int start = 0;
        int count = (int) searchService.searchCount(searcher,testQuery);

        ArrayList<Long> results = new ArrayList<>(count);
        while (start < count) {
            SearchResults sr = searchService.search(searcher,testQuery,
                    PagerFilter.newPageAlignedFilter(start, PAGE_SIZE));

            results.addAll(collectDefectIds(sr.getIssues(), bundledQueryParams.usernames ));
            start += PAGE_SIZE;
        }
        return results;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Nonnull
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
