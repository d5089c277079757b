// Stand-in for the Jira host: parses JQL text.
package com.atlassian.jira.startup;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses JQL into a query: clauses of a field, an operator ({@code = != ~ !~ < <= > >= in, not in, is, is not})
 * and an operand (a quoted or plain value, a whole number, EMPTY or NULL, a function call, or a bracketed list of
 * values), joined by AND and OR (AND binds tighter) and grouped in brackets, then an optional ORDER BY of fields,
 * each ASC or DESC. NOT and history operators (was, changed) are not understood and are parse errors. The query
 * keeps the text it was parsed from.
 */
public class InMemoryJqlQueryParser implements JqlQueryParser {

    @Override
    public Query parseQuery(String jqlQuery) throws JqlParseException {
        if (jqlQuery == null) {
            throw new JqlParseException("The JQL query is null");
        }
        Parser parser = new Parser(tokenize(jqlQuery));
        Clause where = parser.atEnd() || parser.peekWord("order") ? null : parser.or();
        List<SearchSort> sorts = new ArrayList<>();
        if (parser.acceptWord("order")) {
            parser.expectWord("by");
            do {
                Token field = parser.next("a field to order by");
                if (field.symbol) {
                    throw new JqlParseException("Expected a field to order by but found '" + field.text + "'");
                }
                SortOrder order = SortOrder.ASC;
                if (parser.acceptWord("desc")) {
                    order = SortOrder.DESC;
                } else {
                    parser.acceptWord("asc");
                }
                sorts.add(new SearchSort(field.text, order));
            } while (parser.acceptSymbol(","));
        }
        if (!parser.atEnd()) {
            throw new JqlParseException("Unexpected '" + parser.peek().text + "' in the JQL query: " + jqlQuery);
        }
        return new QueryImpl(where, new OrderByImpl(sorts), jqlQuery);
    }

    private static List<Token> tokenize(String jql) throws JqlParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                while (j < jql.length() && jql.charAt(j) != c) {
                    if (jql.charAt(j) == '\\' && j + 1 < jql.length()) {
                        j++;
                    }
                    value.append(jql.charAt(j++));
                }
                if (j >= jql.length()) {
                    throw new JqlParseException("Unclosed quote at position " + i + " of the JQL query: " + jql);
                }
                tokens.add(new Token(value.toString(), false, true));
                i = j + 1;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(new Token(String.valueOf(c), true, false));
                i++;
            } else if (c == '=' || c == '~') {
                tokens.add(new Token(String.valueOf(c), true, false));
                i++;
            } else if (c == '!' || c == '<' || c == '>') {
                boolean two = i + 1 < jql.length() && (jql.charAt(i + 1) == '=' || c == '!' && jql.charAt(i + 1) == '~');
                if (c == '!' && !two) {
                    throw new JqlParseException("Expected != or !~ at position " + i + " of the JQL query: " + jql);
                }
                tokens.add(new Token(jql.substring(i, two ? i + 2 : i + 1), true, false));
                i += two ? 2 : 1;
            } else {
                int j = i;
                while (j < jql.length() && !Character.isWhitespace(jql.charAt(j)) && "()=,!~<>\"'".indexOf(jql.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(new Token(jql.substring(i, j), false, false));
                i = j;
            }
        }
        return tokens;
    }

    private static final class Token {
        private final String text;
        private final boolean symbol;
        private final boolean quoted;

        Token(String text, boolean symbol, boolean quoted) {
            this.text = text;
            this.symbol = symbol;
            this.quoted = quoted;
        }

        boolean isWord(String word) {
            return !symbol && !quoted && text.equalsIgnoreCase(word);
        }
    }

    private static final class Parser {
        private final List<Token> tokens;
        private int position;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        boolean atEnd() {
            return position >= tokens.size();
        }

        Token peek() {
            return atEnd() ? null : tokens.get(position);
        }

        boolean peekWord(String word) {
            return !atEnd() && peek().isWord(word);
        }

        Token next(String expected) throws JqlParseException {
            if (atEnd()) {
                throw new JqlParseException("Expected " + expected + " but the JQL query ended");
            }
            return tokens.get(position++);
        }

        boolean acceptWord(String word) {
            if (peekWord(word)) {
                position++;
                return true;
            }
            return false;
        }

        boolean acceptSymbol(String symbol) {
            if (!atEnd() && peek().symbol && peek().text.equals(symbol)) {
                position++;
                return true;
            }
            return false;
        }

        void expectWord(String word) throws JqlParseException {
            Token token = next("'" + word + "'");
            if (!token.isWord(word)) {
                throw new JqlParseException("Expected '" + word + "' but found '" + token.text + "'");
            }
        }

        void expectSymbol(String symbol) throws JqlParseException {
            Token token = next("'" + symbol + "'");
            if (!token.symbol || !token.text.equals(symbol)) {
                throw new JqlParseException("Expected '" + symbol + "' but found '" + token.text + "'");
            }
        }

        Clause or() throws JqlParseException {
            List<Clause> clauses = new ArrayList<>();
            clauses.add(and());
            while (acceptWord("or")) {
                clauses.add(and());
            }
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
        }

        Clause and() throws JqlParseException {
            List<Clause> clauses = new ArrayList<>();
            clauses.add(unary());
            while (acceptWord("and")) {
                clauses.add(unary());
            }
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        Clause unary() throws JqlParseException {
            if (acceptSymbol("(")) {
                Clause clause = or();
                expectSymbol(")");
                return clause;
            }
            Token field = next("a field name");
            if (field.symbol || field.isWord("not")) {
                throw new JqlParseException("Expected a field name but found '" + field.text + "'");
            }
            Operator operator = operator();
            return new TerminalClauseImpl(field.text, operator, operand(operator));
        }

        Operator operator() throws JqlParseException {
            Token token = next("an operator");
            if (token.symbol) {
                switch (token.text) {
                    case "=":
                        return Operator.EQUALS;
                    case "!=":
                        return Operator.NOT_EQUALS;
                    case "~":
                        return Operator.LIKE;
                    case "!~":
                        return Operator.NOT_LIKE;
                    case "<":
                        return Operator.LESS_THAN;
                    case "<=":
                        return Operator.LESS_THAN_EQUALS;
                    case ">":
                        return Operator.GREATER_THAN;
                    case ">=":
                        return Operator.GREATER_THAN_EQUALS;
                    default:
                        break;
                }
            } else if (token.isWord("in")) {
                return Operator.IN;
            } else if (token.isWord("not")) {
                expectWord("in");
                return Operator.NOT_IN;
            } else if (token.isWord("is")) {
                return acceptWord("not") ? Operator.IS_NOT : Operator.IS;
            }
            throw new JqlParseException("Expected an operator but found '" + token.text + "'");
        }

        Operand operand(Operator operator) throws JqlParseException {
            if (operator == Operator.IS || operator == Operator.IS_NOT) {
                Token token = next("EMPTY");
                if (token.isWord("empty") || token.isWord("null")) {
                    return EmptyOperand.EMPTY;
                }
                throw new JqlParseException("Expected EMPTY after '" + operator.getDisplayString() + "' but found '" + token.text + "'");
            }
            if (operator == Operator.IN || operator == Operator.NOT_IN) {
                if (!acceptSymbol("(")) {
                    return value();
                }
                List<Operand> values = new ArrayList<>();
                do {
                    values.add(value());
                } while (acceptSymbol(","));
                expectSymbol(")");
                return new MultiValueOperand(values);
            }
            return value();
        }

        Operand value() throws JqlParseException {
            Token token = next("a value");
            if (token.symbol) {
                throw new JqlParseException("Expected a value but found '" + token.text + "'");
            }
            if (token.quoted) {
                return new SingleValueOperand(token.text);
            }
            if (acceptSymbol("(")) {
                List<String> args = new ArrayList<>();
                if (!acceptSymbol(")")) {
                    do {
                        Token arg = next("a function argument");
                        if (arg.symbol) {
                            throw new JqlParseException("Expected a function argument but found '" + arg.text + "'");
                        }
                        args.add(arg.text);
                    } while (acceptSymbol(","));
                    expectSymbol(")");
                }
                return new FunctionOperand(token.text, args);
            }
            String lower = token.text.toLowerCase(Locale.ROOT);
            if (lower.equals("empty") || lower.equals("null")) {
                return EmptyOperand.EMPTY;
            }
            if (token.text.matches("-?\\d{1,18}")) {
                return new SingleValueOperand(Long.valueOf(token.text));
            }
            return new SingleValueOperand(token.text);
        }
    }
}
