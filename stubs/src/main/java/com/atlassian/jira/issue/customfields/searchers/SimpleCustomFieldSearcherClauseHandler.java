// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers).
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;
import java.util.Set;

/**
 * Plain clause handler of a custom field searcher.
 */
public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {

    private final ClauseValidator clauseValidator;
    private final ClauseQueryFactory clauseQueryFactory;
    private final Set<Operator> supportedOperators;
    private final JiraDataType dataType;

    public SimpleCustomFieldSearcherClauseHandler(ClauseValidator clauseValidator, ClauseQueryFactory clauseQueryFactory,
            Set<Operator> supportedOperators, JiraDataType dataType) {
        this.clauseValidator = clauseValidator;
        this.clauseQueryFactory = clauseQueryFactory;
        this.supportedOperators = supportedOperators;
        this.dataType = dataType;
    }

    public ClauseValidator getClauseValidator() {
        return clauseValidator;
    }

    public ClauseQueryFactory getClauseQueryFactory() {
        return clauseQueryFactory;
    }

    public Set<Operator> getSupportedOperators() {
        return supportedOperators;
    }

    public JiraDataType getDataType() {
        return dataType;
    }
}
