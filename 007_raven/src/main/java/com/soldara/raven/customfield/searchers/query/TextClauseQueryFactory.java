package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.OperatorSpecificQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a clause on a text-indexed custom field into a Lucene query: the operand is resolved to
 * literals and handed to the first factory that handles the operator.
 */
public class TextClauseQueryFactory implements ClauseQueryFactory
{
    private final String documentFieldId;
    private final JqlOperandResolver operandResolver;
    private final List<OperatorSpecificQueryFactory> operatorQueryFactories;

    public TextClauseQueryFactory(final String documentFieldId, final JqlOperandResolver operandResolver,
                                  final List<OperatorSpecificQueryFactory> operatorQueryFactories)
    {
        this.documentFieldId = documentFieldId;
        this.operandResolver = operandResolver;
        // The list is copied, so later changes to the caller's list do not change which factory is
        // used. Its order is the priority order.
        this.operatorQueryFactories = new ArrayList<>(operatorQueryFactories);
    }

    @Override
    public QueryFactoryResult getQuery(final QueryCreationContext queryCreationContext, final TerminalClause terminalClause)
    {
        final Operator operator = terminalClause.getOperator();
        final Operand operand = terminalClause.getOperand();
        // Only the first factory that handles the operator is used. Later factories are never
        // asked, even when that one gives an empty result.
        for (final OperatorSpecificQueryFactory factory : operatorQueryFactories)
        {
            if (!factory.handlesOperator(operator))
            {
                continue;
            }
            // EMPTY is checked before values are resolved, because an empty operand has no
            // literals to resolve.
            if (operandResolver.isEmptyOperand(operand))
            {
                return factory.createQueryForEmptyOperand(documentFieldId, operator);
            }
            final List<QueryLiteral> literals = operandResolver.getValues(queryCreationContext, operand, terminalClause);
            // When the operand resolves to null, the clause matches nothing rather than falling
            // through to another factory.
            if (literals == null)
            {
                return QueryFactoryResults.emptyResult();
            }
            // Only IN and NOT IN take the multi-value path. Every other operator passes the same
            // list to the single-value path.
            if (operator == Operator.IN || operator == Operator.NOT_IN)
            {
                return factory.createQueryForMultipleValues(documentFieldId, operator, literals);
            }
            return factory.createQueryForSingleValue(documentFieldId, operator, literals);
        }
        // Reached only when no factory handles the operator.
        return QueryFactoryResults.emptyResult();
    }
}
