/*
 * A JQL list function that takes one argument naming a Test Execution, Sub-Test Execution, Test
 * Plan or saved filter, gathers issue ids from it, and returns the ids of the test sets that
 * TestSetHelper.findFullyContainedTestSets reports for them. parseOperand does the argument work
 * for both validate and getValues and returns a ParseResult holding the issue, the filter and any
 * messages. getValues parses again, then picks a source: a plan's outward test links, an
 * execution's unarchived test runs, or the filter's test set ids from TestSetHelper. Message texts
 * come from the descriptor stored by init, so init must run before parsing can report errors.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.TestSetHelper;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSetFullyInFunction implements JqlFunction
{
    private static final Logger LOG = LoggerFactory.getLogger(TestSetFullyInFunction.class);
    private static final String FUNC_NAME = "testSetFullyIn";

    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    private final IssueSearcher issueSearcher;
    private final TestSetHelper testSetHelper;

    /**
     * Written by init and read for every error message; volatile, so the value is visible to
     * threads that parse later.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    public TestSetFullyInFunction (final IssueManager issueManager, final SearchRequestManager searchRequestManager,
                                   final RavenIssueTypeService issueTypeService, final RavenIssueLinkManager issueLinkManager, final TestRunManager testRunManager,
                                   final IssueSearcher issueSearcher, final TestSetHelper testSetHelper) {
        this.issueManager = issueManager;
        this.searchRequestManager = searchRequestManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.issueSearcher = issueSearcher;
        this.testSetHelper = testSetHelper;
    }

    @Override
    public void init(@NotNull final JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    /**
     * Outcome of one parse. When messages holds an error, issue and request are both null; on
     * success exactly one of them is set, because the filter lookup only runs when no issue
     * matched.
     */
    class ParseResult {
        SearchRequest request;
        Issue issue;
        MessageSet messages;

        ParseResult() {
            messages = new MessageSetImpl();
        }
    }

    private ParseResult parseOperand(final FunctionOperand functionOperand) {
        final ParseResult result = new ParseResult();
        final List<String> args = functionOperand.getArgs();

        // Exactly one argument is accepted, although getMinimumNumberOfExpectedArguments reports
        // 1.
        if (args.size() != 1) {
            result.messages.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.testSetFullyIn.bad-num-arguments", functionOperand.getName()));
            return result;
        }

        final String issueName = args.get(0).trim();
        if (issueName.isEmpty()) {
            result.messages.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.testSetFullyIn.issue-param.empty"));
            return result;
        }
        Issue issue;

        // A numeric argument is tried as an issue id and any other text as an issue key, so a
        // numeric string is never tried as a key.
        try {
            final long issueId = Long.parseLong(issueName);
            issue = issueManager.getIssueObject(issueId);
        } catch (final NumberFormatException e) {
            issue = issueManager.getIssueObject(issueName);
        }

        SearchRequest searchRequest = null;
        // When no issue matched, a numeric argument becomes a filter id, for example "10200" is
        // tried with getSearchRequestById(10200). Other text is matched against filter names
        // ignoring case. Zero name matches leaves the filter null for the check below, and several
        // matches end parsing with an error.
        if (issue == null) {
            try {
                final long searchRequestId = Long.parseLong(issueName);
                searchRequest = this.searchRequestManager.getSearchRequestById(searchRequestId);
            } catch (final NumberFormatException e) {
                final List<SearchRequest> searchRequestList = this.searchRequestManager.findByNameIgnoreCase(issueName);
                if (searchRequestList.size() == 1) {
                    searchRequest = searchRequestList.get(0);
                } else if (searchRequestList.size() > 1) {
                    result.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testSetFullyIn.issue-param.multiple-filters", issueName));
                    return result;
                }
            }
        }
        if (issue == null && searchRequest == null) {
            result.messages.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.testSetFullyIn.issue.invalid", issueName));
            return result;
        }

        // Only a found issue is type-checked, and it must be a Test Execution, Sub-Test Execution
        // or Test Plan; a filter is accepted as it is.
        if (issue != null && issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TESTEXECUTION
                && issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION
                && issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TESTPLAN) {
            result.messages.addErrorMessage(
                    moduleDescriptor.getI18nBean().getText("jqlfunc.testSetFullyIn.issue.not-a-valid-issue", issueName));
            return result;
        }
        result.issue = issue;
        result.request = searchRequest;
        return result;
    }

    @NotNull
    @Override
    public MessageSet validate(final ApplicationUser applicationUser, @NotNull final FunctionOperand functionOperand,
                               @NotNull final TerminalClause terminalClause) {
        // Only the messages are used; the user argument plays no part in validation.
        return parseOperand(functionOperand).messages;
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull final QueryCreationContext queryCreationContext,
                                        @NotNull final FunctionOperand functionOperand, @NotNull final TerminalClause terminalClause) {

        final ParseResult result = parseOperand(functionOperand);

        // Any parse error means no matches, so a query that fails validation yields nothing here.
        if (result.messages.hasAnyErrors()) {
            return Collections.emptyList();
        }
        // collect the issue ids from the test plan, the test execution or the filter
        final Set<Long> allIssueIds;
        if (result.issue != null) {
            // A Test Plan supplies its linked test ids; either execution type supplies the tests
            // of its runs.
            if (issueTypeService.getIssueTypeDef(result.issue.getIssueType()) == RavenIssueType.TESTPLAN) {
                allIssueIds = this.getTestPlanLinkedIds(result);
            } else {
                allIssueIds = this.collectTestIds(result);
            }
        } else {
            // A filter is evaluated with the user from the query context, so the ids depend on
            // what that user can see.
            allIssueIds = this.getFilterIssueIds(queryCreationContext.getApplicationUser(), result);
        }

        // check which test sets are fully executed
        final List<Long> allFullyExecTestSetIds = new ArrayList<>(this.testSetHelper.findFullyContainedTestSets(new ArrayList<>(allIssueIds)));

        // create result
        return allFullyExecTestSetIds.stream().map(id -> new QueryLiteral(functionOperand, id))
                .collect(Collectors.toList());
    }

    private Set<Long> collectTestIds(final ParseResult issue) {
        // Only runs that are not archived are counted; collecting into a set keeps each test once
        // even if it appears in several runs.
        return this.testRunManager.getTestRunsForExecution(issue.issue, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
                .stream()
                .map(TestRun::getTestIssueId)
                .collect(Collectors.toSet());
    }

    private Set<Long> getTestPlanLinkedIds(final ParseResult issue) {
        // Only outward links of the plan-to-test type to unarchived issues count, so tests linked
        // the other way round are not included.
        final List<Long> linkedIssues = this.issueLinkManager.getOutwardLinkedUnarchivedIssues(issue.issue.getId(), RavenIssueLinkType.TESTPLAN_TEST);
        return new HashSet<>(linkedIssues);
    }

    private Set<Long> getFilterIssueIds(final ApplicationUser user, final ParseResult issue) {
        // From getValues, request is always set when issue is null, so the empty set here is
        // reached only if the method is used in some other way.
        if (issue.request != null) {
            return this.testSetHelper.findTestSetIdsForFilter(user, issue.request.getId());
        }
        return Collections.emptySet();
    }

    private List<Long> findTestSetIssueIds() {
        final JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        final JqlClauseBuilder clauseBuilder = jqlQueryBuilder.where();
        final String testSetIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TESTSET).getId();

        clauseBuilder.and().issueType(testSetIssueTypeId);

        final Query query = jqlQueryBuilder.buildQuery();
        return searchIssueIds(query);
    }

    private List<Long> searchIssueIds(final Query query) {
        final ApplicationUser user = UserUtil.getLoggedInUser();

        try {
            // Runs as the currently logged-in user; a failed search is logged and gives an empty
            // list.
            return issueSearcher.searchIssueIds(query, user);
        } catch (final SearchException e) {
            LOG.error("Error searching issues", e);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
