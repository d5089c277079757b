// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.builder;

import java.util.Collection;

/**
 * Gives the values of a condition.
 */
public interface ValueBuilder {
    JqlClauseBuilder string(String value);

    JqlClauseBuilder strings(String... values);

    JqlClauseBuilder strings(Collection<String> values);

    JqlClauseBuilder number(Long value);

    JqlClauseBuilder numbers(Long... values);

    JqlClauseBuilder numbers(Collection<Long> values);

    JqlClauseBuilder function(String funcName, String... args);
}
