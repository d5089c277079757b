package com.soldara.raven.customfield.searchers.query;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Lucene queries on whether a field is present in a document and whether it holds a non-empty value.
 */
public final class EmptyValueQueries {

    private EmptyValueQueries() {
    }

    /** Matches documents that hold any term of the field, the empty one included. */
    public static Query hasFieldQuery(final String fieldName) {
        // Null bounds leave the range open at both ends, so every term of the field matches.
        return TermRangeQuery.newStringRange(fieldName, null, null, true, true);
    }

    /** Matches documents that hold a term of the field with at least one character. */
    public static Query nonEmptyQuery(final String fieldName) {
        // "?" needs one character and "*" allows more, so the empty term does not match; "*" alone
        // would match it.
        return new WildcardQuery(new Term(fieldName, "?*"));
    }
}
