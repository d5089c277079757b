/*
 * Implements testPreConditions, which returns the precondition issues linked from one test,
 * optionally for one version of that test. The first argument is tried as a numeric issue id and
 * otherwise as an issue key. The second argument, if given, is a version id or name resolved by
 * findVersionId. validate reports each bad case as a message, while getValues answers the same
 * cases with an empty list. Unlike the id-based functions, it yields issue keys as literals.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TestPreConditionFunction implements JqlFunction {

    private static final String FUNCTION_NAME = "testPreConditions";

    /**
     * Set in init. validate reads it for i18n messages, while getValues never uses it.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final IssueManager issueManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestVersionManager testVersionManager;

    public TestPreConditionFunction(IssueManager issueManager,
                                    RavenIssueLinkManager issueLinkManager,
                                    RavenIssueTypeService issueTypeService,
                                    TestVersionManager testVersionManager) {
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.testVersionManager = testVersionManager;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @NotNull
    @Override
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext,
                                        @NotNull FunctionOperand operand,
                                        @NotNull TerminalClause clause) {
        final List<String> args = operand.getArgs();
        // With no arguments there is no test to look up, so no issues match.
        if (args.isEmpty()) {
            return Collections.emptyList();
        }

        Issue test;

        // try to find by id, then by key
        final String testIdOrSummary = args.get(0).trim();
        // A trimmed string that parses as a long is taken as an issue id, so a value such as 10042
        // is never tried as a key. Anything else, such as a project-prefixed key, falls through to
        // the key lookup.
        try {
            long testId = Long.parseLong(testIdOrSummary);
            test = issueManager.getIssueObject(testId);
        } catch (NumberFormatException e) {
            test = issueManager.getIssueObject(testIdOrSummary);
        }

        // A missing issue, or an issue that is not of the TEST type, gives an empty result rather
        // than an error.
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            return Collections.emptyList();
        }

        final List<Issue> preConditions;
        if (args.size() > 1) {
            final String versionIdOrName = args.get(1).trim();
            // For "2" the version id is 2 with no lookup. For a name such as "beta", the test's
            // versions are searched, and no match ends with an empty result.
            final Optional<Integer> versionId = findVersionId(test, versionIdOrName);
            if (!versionId.isPresent()) {
                return Collections.emptyList();
            }

            // With a version, the link manager's version-aware precondition lookup is used.
            // Without one, all TEST_PRECONDITION outward links are taken and duplicates are
            // removed by distinct.
            preConditions = issueLinkManager.getOutwardPreCondLinkIssues(test, versionId.get());
        } else {
            preConditions = issueLinkManager.getOutwardIssueLinks(test, RavenIssueLinkType.TEST_PRECONDITION).stream()
                    .distinct()
                    .collect(Collectors.toList());
        }

        final Function<Issue, QueryLiteral> toQueryLiteral = new Function<Issue, QueryLiteral>() {
            @Override
            public QueryLiteral apply(Issue issue) {
                return new QueryLiteral(operand, issue.getKey());
            }
        };
        // Iterables.transform returns a lazy view. Copying it into a new ArrayList applies the
        // function once per issue right away and returns a standalone list.
        return Lists.newArrayList(Iterables.transform(preConditions, toQueryLiteral));
    }

    @Override
    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public MessageSet validate(ApplicationUser ignored, FunctionOperand operand, TerminalClause clause) {
        // An empty MessageSet means success. Each check below adds one error and returns at once,
        // so at most one error is ever reported.
        final MessageSet error = new MessageSetImpl();

        final List<String> args = operand.getArgs();
        // One or two arguments are allowed, and the operand name is passed into the message.
        if (args.size() < 1 || args.size() > 2) {
            error.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testprecond.bad-num-arguments", operand.getName()));
            return error;
        }

        final String testIdOrSummary = args.get(0).trim();
        // The check runs after trimming, so a whitespace-only argument is reported as empty.
        if (testIdOrSummary.isEmpty()) {
            error.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testprecond.test-param.empty"));
            return error;
        }

        Issue test;
        // Uses the same id-then-key resolution as getValues, so both agree on which issue is
        // meant.
        try {
            long id = Long.parseLong(testIdOrSummary);
            test = issueManager.getIssueObject(id);
        } catch (NumberFormatException e) {
            test = issueManager.getIssueObject(testIdOrSummary);
        }
        if (test == null) {
            error.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testprecond.test.does-not-exist", testIdOrSummary));
            return error;
        }

        if (issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            error.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testprecond.test.not-a-test", testIdOrSummary));
            return error;
        }

        if (args.size() > 1) {
            String testVersionNameOrId = args.get(1).trim();
            // The version argument must be non-blank and must then resolve through findVersionId
            // for this test.
            if (StringUtils.isBlank(testVersionNameOrId)) {
                error.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testprecond.test-version-param.empty"));
                return error;
            }
            if (!findVersionId(test, testVersionNameOrId).isPresent() ) {
                error.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.testprecond.test-version.does-not-exist", testVersionNameOrId, testIdOrSummary));
                return error;
            }
        }
        return error;
    }

    /**
     * A value that Integer.parseInt accepts is returned directly as the id, without checking it
     * against the test's versions. Any other value, including a number beyond int range, is
     * matched exactly against the names of the test's versions, and the first match's id is
     * returned. A null value gives an empty result.
     */
    @NotNull
    private Optional<Integer> findVersionId(Issue test, String nameOrId) {
        try {
            return Optional.ofNullable(nameOrId).map(Integer::parseInt);
        } catch (NumberFormatException e) {
            return testVersionManager.getTestVersions(test.getId()).stream()
                    .filter(v -> Objects.equals(v.getName(), nameOrId))
                    .map(TestVersion::getID)
                    .findFirst();
        }
    }
}
