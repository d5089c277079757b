// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operator.Operator;
import java.util.List;

/**
 * Makes index queries for some operators.
 */
public interface OperatorSpecificQueryFactory {
    QueryFactoryResult createQueryForSingleValue(String fieldName, Operator operator, List<QueryLiteral> rawValues);

    QueryFactoryResult createQueryForMultipleValues(String fieldName, Operator operator, List<QueryLiteral> rawValues);

    QueryFactoryResult createQueryForEmptyOperand(String fieldName, Operator operator);

    boolean handlesOperator(Operator operator);
}
