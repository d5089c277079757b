// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class OperatorClasses {
    public static final Set<Operator> EQUALITY_OPERATORS = Collections.unmodifiableSet(
            EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN));
    public static final Set<Operator> EQUALITY_OPERATORS_WITH_EMPTY = Collections.unmodifiableSet(
            EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT));
    public static final Set<Operator> EQUALITY_AND_RELATIONAL_WITH_EMPTY = Collections.unmodifiableSet(
            EnumSet.of(Operator.EQUALS, Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT,
                    Operator.LESS_THAN, Operator.LESS_THAN_EQUALS, Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS));
    public static final Set<Operator> TEXT_OPERATORS = Collections.unmodifiableSet(
            EnumSet.of(Operator.LIKE, Operator.NOT_LIKE, Operator.IS, Operator.IS_NOT));

    private OperatorClasses() {
    }
}
