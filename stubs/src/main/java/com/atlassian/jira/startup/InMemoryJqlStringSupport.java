// Stand-in for the Jira host: writes queries as JQL text.
package com.atlassian.jira.startup;

import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Quotes JQL values and writes a query back as JQL: its where clause (a field clause as name, operator and
 * operand; a built clause as its text) and its order by.
 */
public class InMemoryJqlStringSupport implements JqlStringSupport {

    private static final Pattern PLAIN = Pattern.compile("[\\p{L}\\p{N}_.@-]+");
    /**
     * Only these words are quoted as reserved; Jira's own reserved-word list is far longer.
     */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("and", "or", "not", "empty", "null",
            "order", "by", "asc", "desc", "in", "is", "was", "changed", "from", "to", "on", "before", "after", "during"));

    @Override
    public String encodeStringValue(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String encodeValue(String value) {
        if (value.isEmpty() || !PLAIN.matcher(value).matches() || RESERVED.contains(value.toLowerCase(Locale.ROOT))) {
            return encodeStringValue(value);
        }
        return value;
    }

    @Override
    public String generateJqlString(Query query) {
        StringBuilder jql = new StringBuilder();
        Clause where = query.getWhereClause();
        if (where instanceof TerminalClause) {
            TerminalClause clause = (TerminalClause) where;
            jql.append(encodeValue(clause.getName())).append(' ').append(clause.getOperator().getDisplayString())
                    .append(' ').append(clause.getOperand().getDisplayString());
        } else if (where != null) {
            jql.append(where);
        }
        String orderBy = query.getOrderByClause() == null ? "" : query.getOrderByClause().toString();
        if (!orderBy.isEmpty()) {
            jql.append(jql.length() > 0 ? " " : "").append(orderBy);
        }
        return jql.toString();
    }
}
