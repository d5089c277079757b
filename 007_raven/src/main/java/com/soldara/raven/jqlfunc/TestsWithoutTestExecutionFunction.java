/*
 * Implements a JQL list function that returns Test issues for which the test run DAO holds no run,
 * optionally limited to the issues of one saved filter. `buildState` parses the optional single
 * argument into a `SearchState`. Both `validate` and `getValues` call it, so the two apply the
 * same rules. `getValues` searches for test issues, through the filter when one is given, and then
 * removes every test id found among test runs. Error messages come from the descriptor stored by
 * `init`.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.query.TestRunQuery;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestsWithoutTestExecutionFunction implements JqlFunction {

  private static final Logger logger = LoggerFactory.getLogger(TestsWithoutTestExecutionFunction.class);
  private static final String FUNCTION_NAME = "testsWithoutTestExecution";

  /**
   * Set by `init`. The message helpers that `buildState` calls on bad input read it.
   */
  private volatile JqlFunctionModuleDescriptor moduleDescriptor;

  private final IssueSearcher issueSearcher;
  private final RavenIssueTypeService issueTypeService;
  private final TestRunDAO testRunDao;
  private final ArgumentHelper argumentHelper;

  public TestsWithoutTestExecutionFunction(IssueSearcher issueSearcher, RavenIssueTypeService issueTypeService, TestRunDAO testRunDao, ArgumentHelper argumentHelper) {
    this.issueSearcher = issueSearcher;
    this.issueTypeService = issueTypeService;
    this.testRunDao = testRunDao;
    this.argumentHelper = argumentHelper;
  }

  @Override
  public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
    this.moduleDescriptor = moduleDescriptor;
  }

  @Override
  public int getMinimumNumberOfExpectedArguments() {
    // The filter argument is optional; two or more arguments are rejected in `buildState`.
    return 0; // filter
  }

  @NotNull
  @Override
  public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    // Parses the arguments again instead of relying on `validate`, and any error gives an empty
    // result.
    SearchState state = buildState(operand);

    if (state.messages.hasAnyErrors()) {
      return Collections.emptyList();
    }

    List<Long> allTestIds = findTestIds(state, queryCreationContext);

    // Collects the distinct test ids of test runs selected with flag false; these tests count as
    // executed.
    TestRunQuery query = new TestRunQuery().select("testId").withFlag(false).distinct(true);
    Set<Long> testsWithTestExec = testRunDao.findIds(query.build());

    // Keeps the search order. For example, tests [1, 2, 3] with runs for {2} give [1, 3].
    return allTestIds.stream()
            .filter(testId -> !testsWithTestExec.contains(testId))
            .map(testId -> new QueryLiteral(operand, testId))
            .collect(Collectors.toList());

  }

  private SearchState buildState(FunctionOperand operand) {

    SearchState state = new SearchState();

    List<String> args = operand.getArgs();
    // Two or more arguments are an error. No argument turns the filter off, and the search then
    // covers all Test issues.
    if (args.size() > 1) {
      state.messages.addErrorMessage(getArgumentsErrorMessage(operand));
      return state;
    } else if (args.isEmpty()) {
      state.filterApplied = false;
      return state;
    }

    String rawFilterArg = args.get(0).trim();

    // Exactly one filter must match the text; none gives the missing-filter message and several
    // give the duplicate message.
    List<SearchRequest> filters = argumentHelper.findFilters(rawFilterArg);
    if (filters.size() == 1) {
      state.searchRequest = filters.get(0);
    } else if(filters.size() == 0) {
      state.messages.addErrorMessage(getMissingFilterMessage(rawFilterArg));
    } else {
      state.messages.addErrorMessage(getDuplicateFilterMessage(rawFilterArg));
    }

    return state;
  }

  @NotNull
  @Override
  public MessageSet validate(ApplicationUser user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    return buildState(operand).messages;
  }

  private List<Long> findTestIds(SearchState state, QueryCreationContext ctx) {
    // If the Test issue type cannot be resolved, there are no candidates and the function returns
    // nothing.
    return issueTypeService.safeGetIssueType(RavenIssueType.TEST)
            .map(testType -> this.searchTestIds(state, ctx, testType))
            .orElseGet(Collections::emptyList);
  }

  private List<Long> searchTestIds(SearchState state, QueryCreationContext ctx, IssueType testType) {
    try {

      JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where();

      if (state.filterApplied) {
        // With filter 10100 the query reads `filter = 10100 AND issuetype = <test type id>`.
        // `searchRequest` is non-null here because `getValues` returns early whenever `buildState`
        // recorded an error.
        builder.savedFilter().eq().number(state.searchRequest.getId()).and();
      }

      builder.issueType(testType.getId());

      Collection<Long> testIssueIds = issueSearcher.searchIssueIds(builder.buildQuery(), ctx.getApplicationUser());
      return new ArrayList<>(testIssueIds);
    } catch (SearchException e) {
      // A failed search is logged and yields no candidates instead of failing the query.
      logger.error("Error search for test issues", e);
      return Collections.emptyList();
    }
  }

  private String getArgumentsErrorMessage(FunctionOperand operand) {
    return moduleDescriptor.getI18nBean().getText("jqlfunc.tests-no-testexecution.bad-num-arguments", operand.getName());
  }

  private String getDuplicateFilterMessage(String rawValue) {
    return moduleDescriptor.getI18nBean().getText("jqlfunc.tests-no-testexecution.more-than-one-filter-same-name", rawValue);
  }

  private String getMissingFilterMessage(String rawValue) {
    return moduleDescriptor.getI18nBean().getText("jqlfunc.tests-no-testexecution.filter-doesnt-exist", rawValue);
  }

  /**
   * Holds the parse result. `messages` gathers errors, and `searchRequest` is set only when
   * exactly one filter matched. `filterApplied` starts true and becomes false only when there are
   * no arguments.
   */
  class SearchState {

    MessageSet messages;
    SearchRequest searchRequest;
    boolean filterApplied;

    public SearchState() {
      this.messages = new MessageSetImpl();
      this.filterApplied = true;
    }
  }

  @Override
  public boolean isList() {
    return true;
  }

  @NotNull
  @Override
  public String getFunctionName() {
    return FUNCTION_NAME;
  }

  @NotNull
  @Override
  public JiraDataType getDataType() {
    // The literals carry issue ids, which is why the function resolves to issues.
    return JiraDataTypes.ISSUE;
  }
}
