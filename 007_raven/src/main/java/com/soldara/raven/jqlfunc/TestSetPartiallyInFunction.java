/*
 * Resolves the testSetPartiallyIn JQL function. Its single argument names a test execution, a
 * sub-task test execution or a test plan (by numeric id or key), or a saved filter (by id or
 * case-insensitive name), and the function returns issue ids produced by TestSetHelper.
 * parseOperand does the lookups and records errors, and validate returns only those errors.
 * getValues parses again, gathers test ids from the resolved source and passes them to
 * findTestSetIdsForTests. init must run first, because every error message is built through the
 * module descriptor's I18n bean.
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

/**
 * JQL function resolving test sets from the tests of a test execution, test plan or saved filter.
 */
public class TestSetPartiallyInFunction implements JqlFunction
{
    private static final Logger logger = LoggerFactory.getLogger(TestSetPartiallyInFunction.class);

    private static final String FUNC_NAME = "testSetPartiallyIn";
    /**
     * Set by init and read by parseOperand to build localized messages; volatile so a descriptor
     * set on one thread is visible to the threads that evaluate queries.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    private final IssueSearcher issueSearcher;
    private final TestSetHelper testSetHelper;

    public TestSetPartiallyInFunction(IssueManager issueManager, SearchRequestManager searchRequestManager, RavenIssueTypeService issueTypeService, RavenIssueLinkManager issueLinkManager, TestRunManager testRunManager, IssueSearcher issueSearcher, TestSetHelper testSetHelper)
    {
        this.issueManager = issueManager;
        this.searchRequestManager = searchRequestManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.issueSearcher = issueSearcher;
        this.testSetHelper = testSetHelper;
    }

    public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor)
    {
        this.moduleDescriptor = moduleDescriptor;
    }

    /**
     * Lookups run in this order: numeric input as an issue id, other input as an issue key, then
     * numeric input as a filter id, then input as a filter name. Each error returns at once, so
     * messages holds at most one error, and issue and searchRequest stay null whenever there is an
     * error.
     */
    private PartiallyInResolution parseOperand(FunctionOperand operand)
    {
        PartiallyInResolution resolution = new PartiallyInResolution();

        // Get parameters
        List<String> args = operand.getArgs();
        // Exactly one argument is accepted; zero or two arguments give the bad-num-arguments
        // error.
        if (args.size() != 1)
        {
            resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testSetPartiallyIn.bad-num-arguments", operand.getName()));
            return resolution;
        }

        String input = args.get(0).trim();

        if (input.isEmpty())
        {
            resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testSetPartiallyIn.issue-param.empty"));
            return resolution;
        }

        // Maybe it's a valid id
        Issue plan = null;
        // A key such as ABC-12 makes parseLong throw, so only non-numeric input reaches the key
        // lookup, and digits are tried only as an issue id.
        try
        {
            long planId = Long.parseLong(input);
            plan = issueManager.getIssueObject(planId);
        }
        catch (NumberFormatException ignored)
        {
            // Maybe we have the key
            plan = issueManager.getIssueObject(input);
        }

        SearchRequest searchRequest = null;
        if (plan == null)
        {
            // A numeric input that matched no issue is tried only as a filter id. Because
            // parseLong succeeds, no name lookup follows, so an input like 10001 that is neither
            // an issue id nor a filter id ends as invalid when that lookup finds nothing.
            try
            {
                searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(input));
            }
            catch (NumberFormatException ignored)
            {
                // Maybe it's a search request name
                List<SearchRequest> filters = searchRequestManager.findByNameIgnoreCase(input);

                // A name that matches no filter leaves searchRequest null and is reported as
                // invalid below; a name that matches several filters is rejected as ambiguous.
                if (filters.size() == 1)
                {
                    searchRequest = filters.get(0);
                }
                else if (filters.size() > 1)
                {
                    resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testSetPartiallyIn.issue-param.multiple-filters", input));
                    return resolution;
                }

            }
        }

        // A resolved filter skips the type check below; a resolved issue must be a test execution,
        // a sub-task test execution or a test plan.
        if (plan == null && searchRequest == null)
        {
            resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testSetPartiallyIn.issue.invalid", input));
            return resolution;
        }
        else if (plan != null && issueTypeService.getIssueTypeDef(plan.getIssueType()) != RavenIssueType.TESTEXECUTION && issueTypeService.getIssueTypeDef(plan.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION && issueTypeService.getIssueTypeDef(plan.getIssueType()) != RavenIssueType.TESTPLAN)
        {
            resolution.messages.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testSetPartiallyIn.issue.not-a-testexec", input));
            return resolution;
        }

        resolution.issue = plan;
        resolution.searchRequest = searchRequest;

        return resolution;
    }

    @NotNull
    public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause)
    {
        return parseOperand(operand).messages;
    }

    @Override
    @NotNull
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause)
    {
        // validate and getValues each parse the operand anew, so the lookups run once per call.
        // Any error makes the clause match nothing.
        final PartiallyInResolution resolution = parseOperand(operand);

        if (resolution.messages.hasAnyErrors())
        {
            return Collections.emptyList();
        }

        Set<Long> result;
        // Resolve test ids
        if (resolution.issue != null)
        {
            // A test plan contributes the issues it links to through unarchived TESTPLAN_TEST
            // outward links. Any other accepted issue is a test execution and contributes the test
            // of each of its non-archived test runs.
            if (issueTypeService.getIssueTypeDef(resolution.issue.getIssueType()) == RavenIssueType.TESTPLAN)
            {
                result = getOutwardLinkedIssueIds(resolution);
            }
            else
            {
                result = getTestRunIssueIds(resolution);
            }
        }
        else
        {
            // Filter branch, taken only when parseOperand resolved no issue; the user from the
            // query context is passed on to TestSetHelper.
            result = getSearchRequestIssueIds(queryCreationContext.getApplicationUser(), resolution);
        }

        // Each branch yields a Set, so ids are already de-duplicated before they are passed as a
        // list to findTestSetIdsForTests. Its result is copied into a List for the stream below.
        List<Long> testIdsInTestSet = new ArrayList<>(testSetHelper.findTestSetIdsForTests(new ArrayList<>(result)));

        // Transform the resulting ids into Query Literals
        return testIdsInTestSet.stream().map(t -> new QueryLiteral(operand, t)).collect(Collectors.toList());
    }

    private Set<Long> getTestRunIssueIds(PartiallyInResolution resolution)
    {
         // Archived test runs are excluded, and several runs of the same test collapse into one id
         // in the set.
         return testRunManager.getTestRunsForExecution(resolution.issue, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
                .stream()
                .map(TestRun::getTestIssueId)
                .collect(Collectors.toSet());
    }

    private Set<Long> getOutwardLinkedIssueIds(PartiallyInResolution resolution)
    {
        // The ids go into a HashSet so this branch returns the same type as the others and
        // duplicate links are dropped.
        List<Long> result = issueLinkManager.getOutwardLinkedUnarchivedIssues(resolution.issue.getId(), RavenIssueLinkType.TESTPLAN_TEST);
        return new HashSet<>(result);
    }

    private Set<Long> getSearchRequestIssueIds(ApplicationUser user, PartiallyInResolution resolution)
    {
        // Returns an empty set when no filter was resolved. In getValues this branch is reached
        // only after parseOperand found no issue, and without errors that means a filter was set.
        if (resolution.searchRequest != null)
        {
            return testSetHelper.findTestSetIdsForFilter(user, resolution.searchRequest.getId());
        }
        return Collections.emptySet();
    }

    private List<Long> getTestSetIds()
    {
        // Builds a query with the single clause issuetype = test set type id and returns the
        // matching ids; a null result from the search becomes an empty list.
        final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        final JqlClauseBuilder jqlClauseBuilder = builder.where();
        final String testSetIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TESTSET).getId();

        jqlClauseBuilder.and().issueType(testSetIssueTypeId);

        List<Long> issues = this.searchIssueIds(builder.buildQuery());
        if (issues != null)
        {
            return issues;
        }

        return new ArrayList<Long>();
    }

    private List<Long> searchIssueIds(Query query)
    {
        try
        {
            // Searches as the user from UserUtil rather than a query-context user; a
            // SearchException is logged and turned into an empty list.
            return issueSearcher.searchIssueIds(query, UserUtil.getLoggedInUser());
        }
        catch (SearchException e)
        {
            logger.error("Error searching issues", e);
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isList()
    {
        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }

    @NotNull
    @Override
    public String getFunctionName()
    {
        return FUNC_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Output of parseOperand: at most one of issue and searchRequest is set, and both stay null
     * when messages holds an error.
     */
    class PartiallyInResolution
    {
        SearchRequest searchRequest;
        Issue issue;
        MessageSet messages = new MessageSetImpl();
    }

}
