// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.builder;

/**
 * Picks the operator of a condition on one field.
 */
public interface ConditionBuilder {
    ValueBuilder eq();

    JqlClauseBuilder eq(String value);

    JqlClauseBuilder eq(Long value);

    ValueBuilder in();

    JqlClauseBuilder in(String... values);

    JqlClauseBuilder in(Long... values);

    JqlClauseBuilder notIn(String... values);

    JqlClauseBuilder isEmpty();

    JqlClauseBuilder like(String value);

    JqlClauseBuilder ltEq(String value);
}
