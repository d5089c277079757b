/*
 * Resolves the JQL function testPlanTestExecutions into the keys of test execution issues linked
 * to a test plan. validate and getValues both call findTestPlanIssues, which reads the single
 * argument as an issue key. When no issue has that key, it falls back to a saved filter by id or
 * unique name and searches that filter for test plan issues as the calling user. getValues then
 * gathers each plan's inward links of the test-execution-to-test-plan type and returns the linked
 * keys.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanTestExecutionsFunction implements JqlFunction {

    public static final String FUNC_NAME = "testPlanTestExecutions";

    private static final Logger LOG = LoggerFactory.getLogger(TestPlanTestExecutionsFunction.class);

    /**
     * Set by init and used by validate for its error messages.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final IssueManager issueManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final SearchRequestManager searchRequestManager;
    private final IssueSearcher issueSearcher;

    public TestPlanTestExecutionsFunction(IssueManager issueManager, RavenIssueTypeService ravenIssueTypeService,
                                          RavenIssueLinkManager ravenIssueLinkManager,
                                          SearchRequestManager searchRequestManager,
                                          IssueSearcher issueSearcher) {
        this.issueManager = issueManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.searchRequestManager = searchRequestManager;
        this.issueSearcher = issueSearcher;
    }

    @Override
    public void init(@Nonnull JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    /**
     * Blank or whitespace-only text returns an empty list. An existing issue that is not a test
     * plan also ends with nothing and is not tried as a filter; only a key that finds no issue
     * falls through to the filter lookup.
     */
    private List<Issue> findTestPlanIssues(String key, ApplicationUser searcher) {
        String trimmedKey = StringUtils.trim(key);
        
        if (StringUtils.isEmpty(trimmedKey)) {
            return Collections.emptyList();
        }
        
        Issue testIssue = issueManager.getIssueObject(trimmedKey);
        
        if (Objects.nonNull(testIssue) && ravenIssueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TESTPLAN) {
            return Collections.emptyList();
        }
        
        if (Objects.isNull(testIssue)) {
            return findSearchRequest(trimmedKey)
                    .map(sr -> searchIssuesByFilter(sr, searcher)).orElse(Collections.emptyList());
        }
        return Collections.singletonList(testIssue);
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        List<String> args = operand.getArgs();
        // Exactly one argument is accepted.
        if (args.size() != 1) {
            messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testPlanTestExecutions.bad-num-arguments", operand.getName()));
            return messageSet;
        }

        // Runs the full plan lookup, including any filter search, so a filter holding no test
        // plans is reported as an invalid plan.
        if (findTestPlanIssues(args.get(0), searcher).isEmpty()) {
            messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText(
                    "jqlfunc.testPlanTestExecutions.plan.invalid", args.get(0)));
            return messageSet;
        }
        return messageSet;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        List<String> args = functionOperand.getArgs();
        // Repeats the count and lookup checks, returning an empty list where validate would report
        // an error.
        if (args.size() != 1) {
            return Collections.emptyList();
        }

        List<Issue> testPlans = findTestPlanIssues(args.get(0), queryCreationContext.getApplicationUser());
        if (testPlans.isEmpty()) {
            return Collections.emptyList();
        }

        // Each plan, including every plan from a filter, adds its linked executions. Null links
        // are dropped, and the literals carry issue keys rather than ids. An execution linked to
        // two plans in a filter is listed twice.
        return testPlans.stream()
                .map(testPlan -> ravenIssueLinkManager.getInwardIssueLinks(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN))
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(testRun -> new QueryLiteral(functionOperand, testRun.getKey()))
                .collect(Collectors.toList());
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
        return FUNC_NAME;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Numeric text is first tried as a filter id and falls back to a name lookup when no filter
     * has that id; non-numeric text goes straight to the name lookup.
     */
    private Optional<SearchRequest> findSearchRequest(String param) {
        try {
            long filterId = Long.parseLong(param);
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(filterId);
            return Optional.ofNullable(searchRequest).isPresent() ? Optional.ofNullable(searchRequest)
                    : findSearchRequestByName(param);
        } catch (NumberFormatException e) {
            return findSearchRequestByName(param);
        }
    }

    /**
     * Case-insensitive name match; several matches return empty without a message, so validate
     * reports that case only as an invalid plan.
     */
    private Optional<SearchRequest> findSearchRequestByName(String name) {
        Collection<SearchRequest> searchRequests = searchRequestManager.findByNameIgnoreCase(name);
        
        if (searchRequests.size() == 1) {
            return Optional.ofNullable(searchRequests.iterator().next());
        }
        return Optional.empty();
    }

    /**
     * Restricts the filter to test plan issues and fetches every result at once with an unlimited
     * pager; a search failure is logged and gives an empty list.
     */
    private List<Issue> searchIssuesByFilter(SearchRequest searchRequest, ApplicationUser searcher) {
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        jqlQueryBuilder.where().savedFilter().eq().number(searchRequest.getId()).and()
                .issueType().eq().string(ravenIssueTypeService.getIssueType(RavenIssueType.TESTPLAN).getId());
        final Query jqlQuery = jqlQueryBuilder.buildQuery();
        try {
            return issueSearcher.searchIssues(jqlQuery, searcher, PagerFilter.getUnlimitedFilter());
        } catch (SearchException e) {
            LOG.error("An error has occurred while searching issues.", e);
            return Collections.emptyList();
        }

    }
}
