// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers).
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.query.operator.Operator;
import java.util.Set;

/**
 * Clause handler of a custom field searcher that also has a context factory and a values generator.
 */
public class SimpleCustomFieldContextValueGeneratingClauseHandler extends SimpleCustomFieldSearcherClauseHandler {

    private final ClauseContextFactory clauseContextFactory;
    private final ClauseValuesGenerator clauseValuesGenerator;

    public SimpleCustomFieldContextValueGeneratingClauseHandler(ClauseValidator clauseValidator,
            ClauseQueryFactory clauseQueryFactory, ClauseContextFactory clauseContextFactory,
            ClauseValuesGenerator clauseValuesGenerator, Set<Operator> supportedOperators, JiraDataType dataType) {
        super(clauseValidator, clauseQueryFactory, supportedOperators, dataType);
        this.clauseContextFactory = clauseContextFactory;
        this.clauseValuesGenerator = clauseValuesGenerator;
    }

    public ClauseContextFactory getClauseContextFactory() {
        return clauseContextFactory;
    }

    public ClauseValuesGenerator getClauseValuesGenerator() {
        return clauseValuesGenerator;
    }
}
