package com.soldara.raven.jqlfunc;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Function;

/**
 * Turns a defect issue id into a query literal of the function's operand.
 */
class DefectIdToLiteralFunction implements Function<Long, QueryLiteral> {

    private final FunctionOperand operand;

    DefectIdToLiteralFunction(DefectsCreatedDuringTestExecutionFunction function, FunctionOperand operand) {
        this.operand = operand;
    }

    @Override
    public QueryLiteral apply(Long defectId) {
        // The literal keeps the function operand as its source and holds the defect id as a number
        // value.
        return new QueryLiteral(operand, defectId);
    }
}
