/*
 * A JQL list function that takes one test reference and returns the ids of the requirement issues
 * found above the matched tests. resolveTests tries three lookups in turn: a positive numeric
 * issue id, then an issue key, then a saved filter with that name whose Test issues are searched.
 * A shared MutableBoolean records the first lookup that finds something and suppresses the later
 * ones. getValues passes each test through RequirementService.getTestAncestorRequirements, then
 * removes repeats and sorts by key. validate runs the same resolution only for its messages, and
 * any path that adds an error needs init to have run first.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRequirementFunction implements JqlFunction {

  private static final Logger LOGGER = LoggerFactory.getLogger(TestRequirementFunction.class);

  private static final String FUNC_NAME = "testRequirements";
  private volatile JqlFunctionModuleDescriptor moduleDescriptor;

  private final IssueManager issueManager;
  private final IssueSearcher issueSearcher;
  private final RequirementService requirementService;
  /**
   * Used to classify the type of a found issue; testIssueTypeService below supplies the Test type
   * id for the filter search.
   */
  private final RavenIssueTypeService issueTypeService;
  private final SearchRequestManager searchRequestManager;
  private final RavenIssueTypeService testIssueTypeService;

  public TestRequirementFunction (
      final IssueManager issueManager,
      final IssueSearcher issueSearcher,
      final RequirementService requirementService,
      final RavenIssueTypeService issueTypeService,
      final SearchRequestManager searchRequestManager,
      final RavenIssueTypeService testIssueTypeService
  ) {
    this.issueManager = issueManager;
    this.issueSearcher = issueSearcher;
    this.requirementService = requirementService;
    this.issueTypeService = issueTypeService;
    this.searchRequestManager = searchRequestManager;
    this.testIssueTypeService = testIssueTypeService;
  }

  @Override
  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  @Override
  public String getFunctionName() {
    return FUNC_NAME;
  }

  @Override
  public int getMinimumNumberOfExpectedArguments() {
    // The minimum is 1, but validate accepts exactly one argument.
    return 1;
  }

  @Override
  public List<QueryLiteral> getValues(final QueryCreationContext queryCreationContext,
                                      final FunctionOperand functionOperand,
                                      final TerminalClause terminalClause) {
    final List<String> args = functionOperand.getArgs();
    if (args.isEmpty()) {
      return Collections.emptyList();
    }
    final String testParam = args.get(0).trim();
    // Messages gathered here are never read; errors are only surfaced through validate.
    final MessageSet messageSet = new MessageSetImpl();
    final List<Issue> tests = this.resolveTests(queryCreationContext.getApplicationUser(), testParam, messageSet);
    if (tests.isEmpty()) {
      return Collections.emptyList();
    }
    // A requirement reached from several tests appears once. Sorting compares keys as strings, so
    // "REQ-10" sorts before "REQ-9" because '1' precedes '9'.
    return tests.stream()
        .map(this.requirementService::getTestAncestorRequirements)
        .flatMap(Collection::stream)
        .distinct()
        .sorted(Comparator.comparing(Issue::getKey))
        .map(issue -> new QueryLiteral(functionOperand, issue.getId()))
        .collect(Collectors.toList());
  }

  @NotNull
  private List<Issue> resolveTests(final ApplicationUser user, final String input,
      final MessageSet messageSet) {
    final List<Issue> tests = new LinkedList<>();
    // Set whenever a lookup matches an issue, even one that is not a Test, so a matching non-Test
    // issue also stops the filter fallback.
    final MutableBoolean found = new MutableBoolean(false);
    // NumberUtils.toLong gives -1 for non-numeric text, and the filter drops ids that are not
    // positive, so "ABC-5", "0" and "-4" skip the id lookup. A numeric id with no issue maps to
    // null, which empties the Optional and lets the key lookup try "123" as a key.
    Optional.of(NumberUtils.toLong(input, -1))
        .filter(id -> id > 0)
        .map(this.issueManager::getIssueObject)
        .ifPresent(issue -> this.addTestIssue(input, messageSet, tests, found, issue));
    Optional.of(input)
        .filter(ref -> found.isFalse())
        .map(this.issueManager::getIssueObject)
        .ifPresent(issue -> this.addTestIssue(input, messageSet, tests, found, issue));
    // findFilterByName may return null, which empties the Optional and skips the search. A filter
    // that is found but holds no Tests still sets found, so the result is empty with no error.
    Optional.of(input)
        .filter(ref -> found.isFalse())
        .map(inp -> findFilterByName(input, messageSet))
        .map(sr -> this.searchTestsInFilter(sr, user))
        .ifPresent(foundTests -> {
          tests.addAll(foundTests);
          found.setTrue();
        });
    // Added only when all three lookups failed. An ambiguous filter name therefore produces both
    // the ambiguity message and this one.
    if (found.isFalse()) {
      messageSet.addErrorMessage(this.moduleDescriptor.getI18nBean()
          .getText("jqlfunc.testReq.test.does-not-exist", input));
    }
    return tests;
  }

  @Nullable
  private SearchRequest findFilterByName(final String input,
      final MessageSet messageSet) {
    final List<SearchRequest> searchRequestList =
        this.searchRequestManager.findByNameIgnoreCase(input);
    // Several filters sharing the name, compared without case, count as ambiguous: an error is
    // recorded and null is returned.
    if (CollectionUtils.size(searchRequestList) > 1) {
      messageSet.addErrorMessage(this.moduleDescriptor.getI18nBean()
          .getText("jqlfunc.requirement.param.invalid", input));
    } else if (CollectionUtils.size(searchRequestList) == 1) {
      return searchRequestList.get(0);
    }
    return null;
  }

  private void addTestIssue(final String input, final MessageSet messageSet,
      final List<Issue> tests, final MutableBoolean found, final MutableIssue issue) {
    // A non-Test issue gets an error and is left out of the list, but it still counts as found.
    if (this.issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TEST) {
      messageSet.addErrorMessage(this.moduleDescriptor.getI18nBean()
          .getText("jqlfunc.testReq.test.not-a-testset", input));
    } else {
      tests.add(issue);
    }
    found.setTrue();
  }

  private Collection<Issue> searchTestsInFilter(final SearchRequest searchRequest,
      final ApplicationUser user) {
    // Builds "saved filter = id AND issue type = Test" so only Test issues in the filter are
    // returned, searched as the given user with no paging limit.
    final JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
    jqlQueryBuilder.where()
        .savedFilter().eq().number(searchRequest.getId())
        .and()
        .issueType()
        .eq(this.testIssueTypeService.getIssueType(RavenIssueType.TEST).getId());
    final Query query = jqlQueryBuilder.buildQuery();
    try {
      return this.issueSearcher.searchIssues(query, user, PagerFilter.getUnlimitedFilter());
    } catch (final SearchException e) {
      // A failed search is logged and gives an empty collection, which resolveTests still treats
      // as a match.
      LOGGER.error("Unable to perform JQL search", e);
      return Collections.emptyList();
    }
  }

  @Override
  public void init(final JqlFunctionModuleDescriptor functionModuleDescriptor) {
    this.moduleDescriptor = functionModuleDescriptor;
  }

  @Override
  public boolean isList() {
    return true;
  }

  @Override
  public MessageSet validate(final ApplicationUser user, final FunctionOperand functionOperand,
                             final TerminalClause terminalClause) {
    final MessageSet messages = new MessageSetImpl();
    final List<String> args = functionOperand.getArgs();
    // Exactly one argument is accepted, and the message is built from the function name as written
    // in the query.
    if (args.size() != 1) {
      messages.addErrorMessage(
          this.moduleDescriptor.getI18nBean().getText("jqlfunc.testReq.bad-num-arguments", functionOperand.getName()));
      return messages;
    }
    final String testName = args.get(0).trim();
    if (testName.isEmpty()) {
      messages.addErrorMessage(this.moduleDescriptor.getI18nBean().getText("jqlfunc.testReq.param.empty"));
      return messages;
    }
    // The returned list is discarded; only the messages added during resolution matter here.
    this.resolveTests(user, testName, messages);
    return messages;
  }

}
