package com.soldara.wrapper;

import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.soldara.wrapper.api.lucene.LuceneQueryHandler;
import com.soldara.wrapper.api.lucene.RavenLuceneParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text search on a field indexed as lower-cased words, as the host indexes text fields.
 * <p>
 * Each value is read as words and quoted phrases; a document matches a value when it holds every
 * word and phrase of it, and matches the search when it matches every value. A word splits at
 * whitespace and at characters other than letters, digits and '_'; '*' (any characters) and '?' (one
 * character) make it a wildcard, and '\' takes the next character literally. A phrase ("...") matches
 * its words in order. Words are lower-cased.
 * <p>
 * With {@link BooleanClause.Occur#MUST_NOT} the result holds the documents with a non-empty value in
 * the field that do not match; with any other occur, the documents that match. Values without any
 * word match nothing.
 */
public class LuceneQueryHandlerImpl implements LuceneQueryHandler {

    private static final Logger log = LoggerFactory.getLogger(LuceneQueryHandlerImpl.class);

    private static final char QUOTE = '"';
    private static final char ESCAPE = '\\';
    private static final char ANY_CHARS = '*';
    private static final char ONE_CHAR = '?';

    /**
     * Null values, or values without any word, give the false result for every occur, so MUST_NOT
     * over no words matches nothing either.
     */
    @Override
    public QueryFactoryResult handle(String fieldName, List<String> values, BooleanClause.Occur occur)
            throws RavenLuceneParseException {
        List<Query> valueQueries = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                Query valueQuery = parseValue(fieldName, value);
                if (valueQuery != null) {
                    valueQueries.add(valueQuery);
                }
            }
        }
        if (valueQueries.isEmpty()) {
            log.debug("No searchable word in the values {} for field '{}', matching nothing", values, fieldName);
            return QueryFactoryResult.createFalseResult();
        }

        Query textQuery = allOf(valueQueries);
        if (occur == BooleanClause.Occur.MUST_NOT) {
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            // The pattern '?*' matches any non-empty term, so documents without a value stay out.
            // A boolean query with only MUST_NOT clauses would match nothing.
            builder.add(new WildcardQuery(new Term(fieldName, "?*")), BooleanClause.Occur.MUST);
            builder.add(textQuery, BooleanClause.Occur.MUST_NOT);
            return new QueryFactoryResult(builder.build());
        }
        return new QueryFactoryResult(textQuery);
    }

    /**
     * The query of every word and phrase of one value, or null when the value holds no word.
     */
    private Query parseValue(String fieldName, String value) throws RavenLuceneParseException {
        if (value == null) {
            return null;
        }
        List<Query> clauses = new ArrayList<>();
        Word word = new Word();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            // The escaped character joins the word as literal text, even a quote, a wildcard or a
            // separator. A trailing '\' throws.
            if (c == ESCAPE) {
                if (i + 1 >= value.length()) {
                    throw new RavenLuceneParseException("The value '" + value + "' ends with an escape character",
                            new IllegalArgumentException(value));
                }
                word.appendLiteral(value.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == QUOTE) {
                // A quote ends the word before it, so ab"cd ef" gives the term ab and the phrase
                // "cd ef".
                addWord(fieldName, word, clauses);
                int end = closingQuote(value, i + 1);
                if (end < 0) {
                    throw new RavenLuceneParseException("The value '" + value + "' has an unclosed quote",
                            new IllegalArgumentException(value));
                }
                // Escapes inside the phrase are still in this substring; addPhrase resolves them.
                addPhrase(fieldName, value.substring(i + 1, end), clauses);
                i = end + 1;
                continue;
            }
            if (c == ANY_CHARS || c == ONE_CHAR) {
                word.appendWildcard(c);
            } else if (isWordChar(c)) {
                word.appendLiteral(c);
            } else {
                // Any other character ends the word, so CALC-1 gives the two terms calc and 1,
                // both required.
                addWord(fieldName, word, clauses);
            }
            i++;
        }
        addWord(fieldName, word, clauses);
        return clauses.isEmpty() ? null : allOf(clauses);
    }

    /**
     * The index of the quote closing the phrase that starts at from, skipping escaped quotes; -1 when
     * there is none.
     */
    private static int closingQuote(String value, int from) {
        for (int i = from; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ESCAPE) {
                // The escaped character is skipped, so \" does not close the phrase.
                i++;
            } else if (c == QUOTE) {
                return i;
            }
        }
        return -1;
    }

    private void addWord(String fieldName, Word word, List<Query> clauses) {
        if (!word.isEmpty()) {
            clauses.add(word.toQuery(fieldName));
        }
        word.reset();
    }

    /**
     * A phrase of one word is a term; wildcards and other characters only split a phrase into words.
     */
    private void addPhrase(String fieldName, String phrase, List<Query> clauses) {
        List<String> words = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < phrase.length(); i++) {
            char c = phrase.charAt(i);
            // A '\' at the end of the phrase stays a plain character and only acts as a separator.
            if (c == ESCAPE && i + 1 < phrase.length()) {
                c = phrase.charAt(++i);
            }
            if (isWordChar(c)) {
                current.append(c);
            } else if (current.length() > 0) {
                words.add(lowerCase(current.toString()));
                current.setLength(0);
            }
        }
        if (current.length() > 0) {
            words.add(lowerCase(current.toString()));
        }
        // A phrase with no word adds nothing, so the value "--" alone matches nothing.
        if (words.size() == 1) {
            clauses.add(new TermQuery(new Term(fieldName, words.get(0))));
        } else if (words.size() > 1) {
            clauses.add(new PhraseQuery(fieldName, words.toArray(new String[0])));
        }
    }

    private static Query allOf(List<Query> queries) {
        // A single query is returned as it is, without a one-clause boolean around it.
        if (queries.size() == 1) {
            return queries.get(0);
        }
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        queries.forEach(query -> builder.add(query, BooleanClause.Occur.MUST));
        return builder.build();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static String lowerCase(String text) {
        // Locale.ROOT keeps lower-casing independent of the server locale, which matters for
        // characters such as the Turkish dotted and dotless i.
        return text.toLowerCase(Locale.ROOT);
    }

    /**
     * One word being read: its literal text and its wildcard pattern, where literal '*', '?' and '\'
     * are escaped.
     */
    private static final class Word {

        private final StringBuilder literal = new StringBuilder();
        private final StringBuilder pattern = new StringBuilder();
        private int wildcards;
        private boolean onlyTrailingAnyChars;

        void appendLiteral(char c) {
            literal.append(c);
            // These characters are escaped so that a literal '*', '?' or '\' is not read as a
            // wildcard in the pattern.
            if (c == ANY_CHARS || c == ONE_CHAR || c == ESCAPE) {
                pattern.append(ESCAPE);
            }
            pattern.append(c);
            onlyTrailingAnyChars = false;
        }

        void appendWildcard(char c) {
            pattern.append(c);
            wildcards++;
            // Only a single '*' after literal text makes a prefix. For example, ab* is a prefix
            // query, while *ab, a*b, a?b* and ab** stay wildcard queries.
            onlyTrailingAnyChars = wildcards == 1 && c == ANY_CHARS && literal.length() > 0;
        }

        boolean isEmpty() {
            // The pattern is checked because a word made only of wildcards has no literal text.
            return pattern.length() == 0;
        }

        Query toQuery(String fieldName) {
            if (wildcards == 0) {
                return new TermQuery(new Term(fieldName, lowerCase(literal.toString())));
            }
            if (onlyTrailingAnyChars) {
                return new PrefixQuery(new Term(fieldName, lowerCase(literal.toString())));
            }
            // Lower-casing leaves '\', '*' and '?' unchanged, so a lone '*' matches any term in
            // the field.
            return new WildcardQuery(new Term(fieldName, lowerCase(pattern.toString())));
        }

        void reset() {
            literal.setLength(0);
            pattern.setLength(0);
            wildcards = 0;
            onlyTrailingAnyChars = false;
        }
    }
}
