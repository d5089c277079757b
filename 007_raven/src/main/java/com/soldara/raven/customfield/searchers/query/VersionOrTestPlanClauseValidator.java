/*
 * Validates a JQL clause in two steps. First the operator is checked against the equality
 * operators, then each literal operand value is checked. GroupValueParser extracts a group id from
 * each value, and that id must name an existing version or an issue that RavenIssueTypeService
 * reports as a test plan. Operator errors and value errors collect in the same MessageSet.
 */
package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.soldara.raven.customfield.searchers.requirementstatus.group.GroupValueParser;
import com.soldara.raven.service.RavenIssueTypeService;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class VersionOrTestPlanClauseValidator implements ClauseValidator {
    private final SupportedOperatorsValidator operatorValidator;
    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;

    public VersionOrTestPlanClauseValidator(final VersionManager versionManager, final IssueManager issueManager, final RavenIssueTypeService ravenIssueTypeService) {
        // Assigned before the other fields, from the package-private factory method
        // createOperatorValidator.
        operatorValidator = createOperatorValidator();
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        issueTypeService = ravenIssueTypeService;
    }

    @Nonnull
    @Override
    public MessageSet validate(final ApplicationUser user, final TerminalClause terminalClause) {
        // Operator errors do not stop the value checks, so a clause can report both kinds of error
        // at once.
        MessageSet messageSet = operatorValidator.validate(user, terminalClause);
        final Operand operand = terminalClause.getOperand();

        // Operands that are neither single nor multi-value literals get only the operator check.
        if (operand instanceof SingleValueOperand) {
            validateVersionOrTestPlan(((SingleValueOperand) terminalClause.getOperand()).getStringValue(), messageSet);
        } else if (operand instanceof MultiValueOperand) {
            ((MultiValueOperand) terminalClause.getOperand()).getValues().stream()
                    .map(SingleValueOperand.class::cast)
                    .map(SingleValueOperand::getStringValue)
                    .forEach(version -> validateVersionOrTestPlan(version, messageSet));
        }

        return messageSet;
    }

    SupportedOperatorsValidator createOperatorValidator() {
        return new SupportedOperatorsValidator(OperatorClasses.EQUALITY_OPERATORS);
    }

    /**
     * An empty group id is accepted. Otherwise an error is added only when no version has that
     * name and getIssueObject for the id does not return a test plan. Because && short-circuits,
     * the issue lookup runs only when no version is found. Example: "ABC-1" is not a version name,
     * but the issue is a test plan, so no error is added.
     */
    private void validateVersionOrTestPlan(final String identifier, final MessageSet messageSet) {
        final String groupId = GroupValueParser.parse(identifier).getLeft();

        if (StringUtils.isNotEmpty(groupId)
                && !versionManager.getVersionsByName(groupId).stream().findFirst().isPresent()
                && !this.issueTypeService.isTestPlan(this.issueManager.getIssueObject(groupId)))
            messageSet.addErrorMessage("Version or Test Plan '" + groupId + "' does not exist!");
    }
}
