/*
 * Answers a JQL list function that takes one Precondition issue ID or key and returns the keys of
 * the Test issues linked to it. A link is kept only when its recorded test version equals the
 * test's current version as reported by testVersionManager. validate reports a wrong argument
 * count, a blank argument, a missing issue or an issue of another type. getValues repeats the same
 * lookup but turns every such problem into an empty result.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PreConditionTestFunction implements JqlFunction {

    private static final String FUNCTION_NAME = "preConditionTests";

    /**
     * Set by init and used only by validate to build error messages.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;
    private final IssueManager issueManager;

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestVersionManager testVersionManager;

    public PreConditionTestFunction(IssueManager issueManager, RavenIssueLinkManager issueLinkManager, RavenIssueTypeService issueTypeService, TestVersionManager testVersionManager) {
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand,
                                        TerminalClause terminalClause) {
        List<String> functionArguments = functionOperand.getArgs();
        // Only emptiness is checked here; any arguments after the first are ignored, and validate
        // is what rejects calls with more than one.
        if (functionArguments.isEmpty()) {
            return Collections.emptyList();
        }
        String preConditionIdOrKey = functionArguments.get(0).trim();

        MutableIssue preConditionIssue;
        try {
            // The argument is tried as a numeric ID first, and anything that fails to parse falls
            // back to a key lookup. For example, "10234" is treated as an ID and "PRE-12" as a
            // key.
            Long preConditionId = Long.parseLong(preConditionIdOrKey);
            preConditionIssue = issueManager.getIssueObject(preConditionId);
        } catch (NumberFormatException e) {
            preConditionIssue = issueManager.getIssueObject(preConditionIdOrKey);
        }

        // A missing issue or one whose type is not Precondition yields no results rather than an
        // error.
        if (preConditionIssue == null || issueTypeService.getIssueTypeDef(preConditionIssue.getIssueType()) != RavenIssueType.PRECONDITION) {
            return Collections.emptyList();
        }

        // Inward links point from the test to this precondition, so each link's source issue is
        // the test.
        Collection<TestPreCondLink> testPreconditionLinks = issueLinkManager.getInwardTestPreCondLinks(preConditionIssue);

        // Objects.equals treats two nulls as equal, so a link without a version still matches a
        // test that has no version. The surviving links are mapped to their source issue keys, and
        // each key becomes a string literal.
        return testPreconditionLinks
                .stream()
                .filter(l -> Objects.equals(l.getTestVersionId(), testVersionManager.findTestVersionId(l.getSourceIssue())))
                .map(TestPreCondLink::getSourceIssue)
                .map(issueManager::getIssueObject)
                .map(testIssue -> new QueryLiteral(functionOperand, testIssue.getKey()))
                .collect(Collectors.toList());
    }

    @Override
    public void init(JqlFunctionModuleDescriptor jqlFunctionModuleDescriptor) {
        this.moduleDescriptor = jqlFunctionModuleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public MessageSet validate(ApplicationUser applicationUser, FunctionOperand functionOperand,
                               TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();

        List<String> functionArguments = functionOperand.getArgs();

        // Exactly one argument is required, which is stricter than the framework minimum of one.
        if (functionArguments.size() != 1) {
            messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.preConditionTest.bad-num-arguments", functionOperand.getName()));
            return messageSet;
        }

        String preConditionIdOrKey = functionArguments.get(0).trim();

        // Checked after trimming, so an argument of only spaces is reported as empty rather than
        // looked up.
        if (preConditionIdOrKey.isEmpty()) {
            messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.preConditionTest.param.empty"));
            return messageSet;
        }

        MutableIssue preConditionIssue;
        try {
            Long preConditionId = Long.parseLong(preConditionIdOrKey);
            preConditionIssue = issueManager.getIssueObject(preConditionId);
        } catch (NumberFormatException e) {
            preConditionIssue = issueManager.getIssueObject(preConditionIdOrKey);
        }

        // Only one of these two errors can be added, because the type check runs only when the
        // issue exists.
        if (preConditionIssue == null) {
            messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.preConditionTest.precondition.does-not-exist", preConditionIdOrKey));
        } else if (issueTypeService.getIssueTypeDef(preConditionIssue.getIssueType()) != RavenIssueType.PRECONDITION) {
            messageSet.addErrorMessage(moduleDescriptor.getI18nBean().getText("jqlfunc.preConditionTest.precondition.not-a-precondition", preConditionIdOrKey));
        }

        return messageSet;
    }
}
