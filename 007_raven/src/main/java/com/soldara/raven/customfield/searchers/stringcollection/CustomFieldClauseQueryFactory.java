/*
 * Builds JQL queries for one custom field by passing each clause to a Jira
 * GenericClauseQueryFactory that the constructor assembles once. That delegate is keyed by the
 * field's id and holds a single EqualityQueryFactory, so the queries it produces come from that
 * one factory.
 */
package com.soldara.raven.customfield.searchers.stringcollection;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.EqualityQueryFactory;
import com.atlassian.jira.jql.query.GenericClauseQueryFactory;
import com.atlassian.jira.jql.query.OperatorSpecificQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.jira.jql.resolver.IdentityIndexInfoResolver;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;

public class CustomFieldClauseQueryFactory implements ClauseQueryFactory
{
    /**
     * The delegate is built in the constructor and reused for every clause; this class keeps no
     * per-query state.
     */
    private final ClauseQueryFactory queryFactory;
    public CustomFieldClauseQueryFactory(CustomField customField, JqlOperandResolver jqlOperandResolver, IdentityIndexInfoResolver indexInfoResolver)
    {
        ArrayList<OperatorSpecificQueryFactory> factories = new ArrayList<>();
        // The identity resolver hands operand values to the index unchanged, so query terms are
        // compared with the raw strings the indexer stores.
        factories.add(new EqualityQueryFactory(indexInfoResolver));
        queryFactory = new GenericClauseQueryFactory(customField.getId(), factories, jqlOperandResolver);
    }

    @Override
    public QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause)
    {
        return queryFactory.getQuery(queryCreationContext, terminalClause);
    }
}
