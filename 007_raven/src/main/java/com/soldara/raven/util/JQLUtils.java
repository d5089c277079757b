/*
 * Builds and trims JQL query strings for Jira searches. It escapes wildcard operator characters,
 * wraps encoded values into "issue in" or "issue not in" function clauses, cuts or moves "order
 * by" clauses and trailing conjunctions, and wraps a single error message in a MessageSet. All
 * methods are static and stateless, so callers can chain them in any order, for example removing
 * an order-by clause before appending AND and another clause.
 */
package com.soldara.raven.util;

import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class JQLUtils {

    /**
     * Spaces on both sides let two clauses be concatenated directly: "a = 1" + AND + "b = 2" gives
     * "a = 1 and b = 2".
     */
    public static final String AND = " and ";
    
    // Escape Special Characters
    public static String escapeWildCardSpecialChars(String value) {
        // Both the pattern and the replacement of each replaceAll are regex syntax, so each
        // character needs doubled escapes on both sides. For example "a+b" becomes "a\+b" and
        // "(x)" becomes "\(x\)".
        return value.replaceAll("\\+", "\\\\+")
            .replaceAll("\\-", "\\\\-")
            .replaceAll("\\&", "\\\\&")
            .replaceAll("\\|", "\\\\|")
            .replaceAll("\\!", "\\\\!")
            .replaceAll("\\(", "\\\\(")
            .replaceAll("\\)", "\\\\)")
            .replaceAll("\\{", "\\\\{")
            .replaceAll("\\}", "\\\\}")
            .replaceAll("\\[", "\\\\[")
            .replaceAll("\\]", "\\\\]")
            .replaceAll("\\^", "\\\\^")
            .replaceAll("\\~", "\\\\~")
            .replaceAll("\\*", "\\\\*")
            .replaceAll("\\?", "\\\\?")
            .replaceAll("\\:", "\\\\:");
    }

    /**
     * Function "f" with values "A-1" and "A-2" gives "issue in f(" followed by each value after
     * encodeStringValue, separated by commas, then ")".
     */
    public static String issueInJQL(JqlStringSupport support, String function, String... values) {
        return "issue in " + issueJQL(support, function, values);
    }

    public static String issueNotInJQL(JqlStringSupport support, String function, String... values) {
        return "issue not in " + issueJQL(support, function, values);
    }

    /**
     * Each value is encoded on its own by the JqlStringSupport, so quoting is per argument; an
     * empty values array yields "function()".
     */
    private static String issueJQL(JqlStringSupport support, String function, String... values) {
        String joined = Stream.of(values)
            .map(support::encodeStringValue)
            .collect(Collectors.joining(","));
        return function + "(" + joined + ")";
    }

    public static MessageSet createError(String message) {
        // A new set is built on each call, so a caller can add messages without affecting other
        // callers.
        MessageSet messages = new MessageSetImpl();
        messages.addErrorMessage(message);
        return messages;
    }

    public static MessageSet successMessage() {
        // An empty MessageSet carries no errors, which callers read as success.
        return new MessageSetImpl();
    }

    public static String removeOrderByClause(@Nonnull String jql) {
        // The search runs on a lowercased copy so "ORDER BY" also matches, and the cut is then
        // made on the original text. For example "project = A ORDER BY key" returns "project = A".
        // Without a match the input comes back unchanged.
        int index = StringUtils.indexOf(jql.toLowerCase(), " order by");
        String sub = jql;
        if (index >= 0) {
            sub = StringUtils.substring(jql, 0, index);
        }
        return sub;
    }

    public static String removeAndOR(@Nonnull String jql) {
        // Trimming first keeps a trailing space from hiding the conjunction. Only one " and" and
        // then one " or" are removed, in that order, so "a = 1 AND" becomes "a = 1".
        String sub = StringUtils.trim(jql);
        sub = StringUtils.removeEndIgnoreCase(sub, " and");
        sub = StringUtils.removeEndIgnoreCase(sub, " or");
        return sub;
    }

    /**
     * Moves an "order by" clause found before a closing parenthesis or an "and" to the end of the expression.
     *
     * @param jql jql expression
     * @return Adjusted jql expression
     */
    public static String fixOrderByPosition(String jql) {
        // Lazily matches from "order by" up to, but not including, optional whitespace followed by
        // ")" or "and". For "(x = 1 order by key) and y = 2" the match is "order by key", and the
        // result is "(x = 1 ) and y = 2 order by key". Only the first match found is moved.
        String jqlRegex = "[oO][rR][dD][eE][rR] [bB][yY].*?(?=\\s*(?:\\)|[aA][nN][dD]))";

        Pattern pattern = Pattern.compile(jqlRegex);
        Matcher matcher = pattern.matcher(jql);
        String fixedJql = jql;
        if (matcher.find()) {
            String orderBy = matcher.group(0);
            String jqlWithoutOrderBy = jql.replace(matcher.group(0), "");
            fixedJql = jqlWithoutOrderBy + " " + orderBy;
        }
        return fixedJql;
    }
}
