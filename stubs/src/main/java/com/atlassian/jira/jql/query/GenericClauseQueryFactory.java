// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operator.Operator;
import java.util.ArrayList;
import java.util.List;

public class GenericClauseQueryFactory implements ClauseQueryFactory {
    private final String documentConstant;
    private final List<OperatorSpecificQueryFactory> operatorQueryFactories;
    private final JqlOperandResolver operandResolver;

    public GenericClauseQueryFactory(String documentConstant, List<OperatorSpecificQueryFactory> operatorQueryFactories,
            JqlOperandResolver operandResolver) {
        this.documentConstant = documentConstant;
        this.operatorQueryFactories = new ArrayList<>(operatorQueryFactories);
        this.operandResolver = operandResolver;
    }

    public QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause) {
        Operator operator = terminalClause.getOperator();
        for (OperatorSpecificQueryFactory factory : operatorQueryFactories) {
            if (!factory.handlesOperator(operator)) {
                continue;
            }
            if (operandResolver.isEmptyOperand(terminalClause.getOperand())) {
                return factory.createQueryForEmptyOperand(documentConstant, operator);
            }
            List<QueryLiteral> values = operandResolver.getValues(queryCreationContext, terminalClause.getOperand(), terminalClause);
            if (values == null) {
                return QueryFactoryResult.createFalseResult();
            }
            return terminalClause.getOperand() instanceof MultiValueOperand
                    ? factory.createQueryForMultipleValues(documentConstant, operator, values)
                    : factory.createQueryForSingleValue(documentConstant, operator, values);
        }
        return QueryFactoryResult.createFalseResult();
    }
}
