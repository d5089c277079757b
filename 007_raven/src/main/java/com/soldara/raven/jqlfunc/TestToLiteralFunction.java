package com.soldara.raven.jqlfunc;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Function;

/**
 * Turns a Test issue into a query literal of its id.
 */
class TestToLiteralFunction implements Function<Issue, QueryLiteral> {

    private final FunctionOperand operand;

    TestToLiteralFunction(TestsWithoutTestExecution function, FunctionOperand operand) {
        this.operand = operand;
    }

    @Override
    public QueryLiteral apply(Issue issue) {
        // The literal holds the numeric issue id, not the key, and names the function operand as
        // its source.
        return new QueryLiteral(operand, issue.getId());
    }
}
