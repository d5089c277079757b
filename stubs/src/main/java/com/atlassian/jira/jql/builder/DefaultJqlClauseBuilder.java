// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultJqlClauseBuilder implements JqlClauseBuilder {
    private final JqlQueryBuilder parent;
    private final StringBuilder jql = new StringBuilder();
    private String defaultOperator;
    private String pendingOperator;
    private boolean afterClause;

    DefaultJqlClauseBuilder(JqlQueryBuilder parent, Clause existing) {
        this.parent = parent;
        if (existing != null) {
            addClause(existing);
        }
    }

    public Query buildQuery() {
        return parent != null ? parent.buildQuery() : new QueryImpl(buildClause(), null, jql.toString());
    }

    public Clause buildClause() {
        if (jql.length() == 0) {
            return null;
        }
        final String text = jql.toString();
        // The name is the text before the first space or bracket, e.g. "project" for project = 1
        // AND status = 2; Jira names a compound clause by its operator.
        final String name = text.split("[\\s(]", 2)[0];
        // The built clause holds only the text, so getClauses is always empty, unlike Jira, which
        // builds nested AndClause and OrClause objects.
        return new Clause() {
            public String getName() {
                return name;
            }

            public List<Clause> getClauses() {
                return Collections.emptyList();
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    public JqlClauseBuilder defaultAnd() {
        defaultOperator = "AND";
        return this;
    }

    public JqlClauseBuilder and() {
        pendingOperator = "AND";
        return this;
    }

    public JqlClauseBuilder or() {
        pendingOperator = "OR";
        return this;
    }

    public JqlClauseBuilder sub() {
        joinOperator();
        jql.append('(');
        afterClause = false;
        return this;
    }

    public JqlClauseBuilder endsub() {
        jql.append(')');
        afterClause = true;
        pendingOperator = null;
        return this;
    }

    public JqlClauseBuilder addClause(Clause clause) {
        // The clause is kept only as its bracketed toString text, not as the object Jira keeps.
        return append("(" + clause + ")");
    }

    public ConditionBuilder addCondition(String clauseName) {
        return new Condition(clauseName);
    }

    public JqlClauseBuilder addStringCondition(String clauseName, Operator operator, String... values) {
        return condition(clauseName, operator, Arrays.stream(values).map(DefaultJqlClauseBuilder::quote));
    }

    public JqlClauseBuilder addNumberCondition(String clauseName, Operator operator, Long... values) {
        return condition(clauseName, operator, Arrays.stream(values).map(String::valueOf));
    }

    public JqlClauseBuilder addFunctionCondition(String clauseName, Operator operator, String functionName, String... args) {
        return append(clauseName + " " + operator.getDisplayString() + " " + function(functionName, args));
    }

    public ConditionBuilder issue() {
        return addCondition("issue");
    }

    public JqlClauseBuilder issue(String... keys) {
        return multi("issue", keys);
    }

    public ConditionBuilder issueType() {
        return addCondition("issuetype");
    }

    public JqlClauseBuilder issueType(String... types) {
        return multi("issuetype", types);
    }

    public ConditionBuilder savedFilter() {
        return addCondition("filter");
    }

    public JqlClauseBuilder savedFilter(String... filters) {
        return multi("filter", filters);
    }

    public ConditionBuilder customField(Long id) {
        return addCondition("cf[" + id + "]");
    }

    public ConditionBuilder component() {
        return addCondition("component");
    }

    public JqlClauseBuilder component(String... components) {
        return multi("component", components);
    }

    public ConditionBuilder created() {
        return addCondition("created");
    }

    public JqlClauseBuilder project(String... projects) {
        return multi("project", projects);
    }

    public JqlClauseBuilder project(Long... projectIds) {
        return condition("project", projectIds.length == 1 ? Operator.EQUALS : Operator.IN,
                Arrays.stream(projectIds).map(String::valueOf));
    }

    public JqlClauseBuilder fixVersion(String... versions) {
        return multi("fixVersion", versions);
    }

    public JqlClauseBuilder fixVersion(Long... versionIds) {
        return condition("fixVersion", versionIds.length == 1 ? Operator.EQUALS : Operator.IN,
                Arrays.stream(versionIds).map(String::valueOf));
    }

    public JqlClauseBuilder affectedVersion(String... versions) {
        return multi("affectedVersion", versions);
    }

    public JqlClauseBuilder summary(String value) {
        return addStringCondition("summary", Operator.LIKE, value);
    }

    public JqlClauseBuilder description(String value) {
        return addStringCondition("description", Operator.LIKE, value);
    }

    public JqlClauseBuilder environment(String value) {
        return addStringCondition("environment", Operator.LIKE, value);
    }

    public JqlClauseBuilder priority(String... priorities) {
        return multi("priority", priorities);
    }

    public ConditionBuilder status() {
        return addCondition("status");
    }

    public JqlClauseBuilder status(String... statuses) {
        return multi("status", statuses);
    }

    public JqlClauseBuilder resolution(String... resolutions) {
        return multi("resolution", resolutions);
    }

    public ConditionBuilder labels() {
        return addCondition("labels");
    }

    public JqlClauseBuilder labelsIsEmpty() {
        return labels().isEmpty();
    }

    public JqlClauseBuilder labels(String... labels) {
        return multi("labels", labels);
    }

    public JqlClauseBuilder level(String... levels) {
        return multi("level", levels);
    }

    public JqlClauseBuilder assigneeUser(String userName) {
        return addStringCondition("assignee", Operator.EQUALS, userName);
    }

    public JqlClauseBuilder reporterUser(String userName) {
        return addStringCondition("reporter", Operator.EQUALS, userName);
    }

    public JqlClauseBuilder createdAfter(String date) {
        return addStringCondition("created", Operator.GREATER_THAN_EQUALS, date);
    }

    public JqlClauseBuilder updatedAfter(String date) {
        return addStringCondition("updated", Operator.GREATER_THAN_EQUALS, date);
    }

    public JqlClauseBuilder dueAfter(String date) {
        return addStringCondition("due", Operator.GREATER_THAN_EQUALS, date);
    }

    public JqlClauseBuilder lastViewedAfter(String date) {
        return addStringCondition("lastViewed", Operator.GREATER_THAN_EQUALS, date);
    }

    public JqlClauseBuilder resolutionDateAfter(String date) {
        return addStringCondition("resolved", Operator.GREATER_THAN_EQUALS, date);
    }

    @Override
    public String toString() {
        return jql.toString();
    }

    private JqlClauseBuilder multi(String clauseName, String... values) {
        return addStringCondition(clauseName, values.length == 1 ? Operator.EQUALS : Operator.IN, values);
    }

    private JqlClauseBuilder condition(String clauseName, Operator operator, Stream<String> values) {
        String rendered = values.collect(Collectors.joining(", "));
        if (operator == Operator.IN || operator == Operator.NOT_IN) {
            rendered = "(" + rendered + ")";
        }
        return append(clauseName + " " + operator.getDisplayString() + " " + rendered);
    }

    private JqlClauseBuilder append(String clause) {
        joinOperator();
        jql.append(clause);
        afterClause = true;
        return this;
    }

    private void joinOperator() {
        if (afterClause) {
            String operator = pendingOperator != null ? pendingOperator : defaultOperator;
            jql.append(' ').append(operator != null ? operator : "AND").append(' ');
        }
        pendingOperator = null;
    }

    private static String function(String functionName, String... args) {
        return functionName + Arrays.stream(args).map(DefaultJqlClauseBuilder::quote).collect(Collectors.joining(", ", "(", ")"));
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private final class Condition implements ConditionBuilder, ValueBuilder {
        private final String clauseName;
        private Operator operator;

        Condition(String clauseName) {
            this.clauseName = clauseName;
        }

        public ValueBuilder eq() {
            operator = Operator.EQUALS;
            return this;
        }

        public JqlClauseBuilder eq(String value) {
            return addStringCondition(clauseName, Operator.EQUALS, value);
        }

        public JqlClauseBuilder eq(Long value) {
            return addNumberCondition(clauseName, Operator.EQUALS, value);
        }

        public ValueBuilder in() {
            operator = Operator.IN;
            return this;
        }

        public JqlClauseBuilder in(String... values) {
            return addStringCondition(clauseName, Operator.IN, values);
        }

        public JqlClauseBuilder in(Long... values) {
            return addNumberCondition(clauseName, Operator.IN, values);
        }

        public JqlClauseBuilder notIn(String... values) {
            return addStringCondition(clauseName, Operator.NOT_IN, values);
        }

        public JqlClauseBuilder isEmpty() {
            return append(clauseName + " is EMPTY");
        }

        public JqlClauseBuilder like(String value) {
            return addStringCondition(clauseName, Operator.LIKE, value);
        }

        public JqlClauseBuilder ltEq(String value) {
            return addStringCondition(clauseName, Operator.LESS_THAN_EQUALS, value);
        }

        public JqlClauseBuilder string(String value) {
            return addStringCondition(clauseName, operator, value);
        }

        public JqlClauseBuilder strings(String... values) {
            return addStringCondition(clauseName, operator, values);
        }

        public JqlClauseBuilder strings(Collection<String> values) {
            return strings(values.toArray(new String[0]));
        }

        public JqlClauseBuilder number(Long value) {
            return addNumberCondition(clauseName, operator, value);
        }

        public JqlClauseBuilder numbers(Long... values) {
            return addNumberCondition(clauseName, operator, values);
        }

        public JqlClauseBuilder numbers(Collection<Long> values) {
            return numbers(values.toArray(new Long[0]));
        }

        public JqlClauseBuilder function(String funcName, String... args) {
            return append(clauseName + " " + operator.getDisplayString() + " " + DefaultJqlClauseBuilder.function(funcName, args));
        }
    }
}
