/*
 * Validates a JQL clause by checking its operator against the equality operators, then checking
 * that every literal value resolves through a TestPlanTermResolver built from the
 * TestStatusManager. Each value that does not resolve adds its own error to the operator
 * validator's MessageSet.
 */
package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.statuses.TestStatusManager;

import org.jetbrains.annotations.NotNull;

@RavenComponent
public class VersionTestPlanOperandValidator implements ClauseValidator
{
    private final SupportedOperatorsValidator operatorValidator;
    private final TestPlanTermResolver termResolver;

    public VersionTestPlanOperandValidator(final TestStatusManager testStatusManager)
    {
        operatorValidator = createOperatorValidator();
        // Each validator instance creates its own resolver around the given TestStatusManager.
        termResolver = new TestPlanTermResolver(testStatusManager);
    }

    @NotNull
    @Override
    public MessageSet validate(final ApplicationUser user, @NotNull final TerminalClause terminalClause)
    {
        MessageSet messageSet = this.operatorValidator.validate(user, terminalClause);
        final Operand operand = terminalClause.getOperand();

        // Operands that are neither single nor multi-value literals get only the operator check.
        if (operand instanceof SingleValueOperand)
        {
            validateTerm(((SingleValueOperand) terminalClause.getOperand()).getStringValue(), messageSet);
        }
        else if (operand instanceof MultiValueOperand)
        {
            // Each element is read as a SingleValueOperand, and every value is checked, so one
            // clause can report several invalid terms.
            for (final Operand o : ((MultiValueOperand) terminalClause.getOperand()).getValues())
            {
                validateTerm(((SingleValueOperand) o).getStringValue(), messageSet);
            }
        }

        return messageSet;
    }

    private SupportedOperatorsValidator createOperatorValidator()
    {
        return new SupportedOperatorsValidator(OperatorClasses.EQUALITY_OPERATORS);
    }

    private void validateTerm(final String term, final MessageSet messageSet)
    {
        // The error quotes the whole raw value as written in the query.
        if (!termResolver.resolve(term).isPresent())
        {
            messageSet.addErrorMessage("Invalid term '" + term + "'");
        }
    }
}
