// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

/**
 * Builds the where clause of a JQL query.
 */
public interface JqlClauseBuilder {
    Query buildQuery();

    Clause buildClause();

    JqlClauseBuilder defaultAnd();

    JqlClauseBuilder and();

    JqlClauseBuilder or();

    JqlClauseBuilder sub();

    JqlClauseBuilder endsub();

    JqlClauseBuilder addClause(Clause clause);

    ConditionBuilder addCondition(String clauseName);

    JqlClauseBuilder addStringCondition(String clauseName, Operator operator, String... values);

    JqlClauseBuilder addNumberCondition(String clauseName, Operator operator, Long... values);

    JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args);

    ConditionBuilder issue();

    JqlClauseBuilder issue(String... keys);

    ConditionBuilder issueType();

    JqlClauseBuilder issueType(String... types);

    ConditionBuilder savedFilter();

    JqlClauseBuilder savedFilter(String... filters);

    ConditionBuilder customField(Long id);

    ConditionBuilder component();

    JqlClauseBuilder component(String... components);

    ConditionBuilder created();

    JqlClauseBuilder project(String... projects);

    JqlClauseBuilder project(Long... projectIds);

    JqlClauseBuilder fixVersion(String... versions);

    JqlClauseBuilder fixVersion(Long... versionIds);

    JqlClauseBuilder affectedVersion(String... versions);

    JqlClauseBuilder summary(String value);

    JqlClauseBuilder description(String value);

    JqlClauseBuilder environment(String value);

    JqlClauseBuilder priority(String... priorities);

    ConditionBuilder status();

    JqlClauseBuilder status(String... statuses);

    JqlClauseBuilder resolution(String... resolutions);

    ConditionBuilder labels();

    JqlClauseBuilder labels(String... labels);

    JqlClauseBuilder labelsIsEmpty();

    JqlClauseBuilder level(String... levels);

    JqlClauseBuilder assigneeUser(String userName);

    JqlClauseBuilder reporterUser(String userName);

    JqlClauseBuilder createdAfter(String date);

    JqlClauseBuilder updatedAfter(String date);

    JqlClauseBuilder dueAfter(String date);

    JqlClauseBuilder lastViewedAfter(String date);

    JqlClauseBuilder resolutionDateAfter(String date);
}
