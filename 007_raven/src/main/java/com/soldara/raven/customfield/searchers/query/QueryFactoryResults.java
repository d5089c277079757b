/*
 * Static helpers that build and combine QueryFactoryResult objects around one shared no-match
 * result. That result wraps a boolean query with no clauses. The BooleanQuery factory is fetched
 * once from ComponentAccessor when the class initialises, so the class can only load once that
 * component can be found. withMustTerm ANDs a result with a has-field query, and combineAll ORs a
 * list of results. Both skip the shared empty result and send each negated result through
 * addClause, which decides whether it becomes a MUST_NOT clause or a wrapped SHOULD clause.
 */
package com.soldara.raven.customfield.searchers.query;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.jira.util.dbc.Assertions;
import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.BooleanQueryBuilder;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.MatchAllDocsQuery;

import static org.apache.lucene.search.BooleanClause.Occur.MUST;
import static org.apache.lucene.search.BooleanClause.Occur.MUST_NOT;
import static org.apache.lucene.search.BooleanClause.Occur.SHOULD;

public final class QueryFactoryResults {
    private final static BooleanQuery booleanQuery =
            ComponentAccessor.getComponent(BooleanQuery.class);
    // Result of an empty boolean query; matches no issues
    private final static QueryFactoryResult emptyResult =
            new QueryFactoryResult(booleanQuery.getInstance().build(), false);

    /**
     * Always returns the same instance, which is why withMustTerm and combineAll can detect it
     * with equals.
     */
    public static QueryFactoryResult emptyResult() {
        return emptyResult;
    }

    /**
     * An empty input is returned unchanged, so a no-match result stays no-match instead of turning
     * into "has the field". Otherwise the result is added as MUST, or as MUST_NOT when negated,
     * next to a MUST hasFieldQuery. RequirementStatusQueryFactory.buildEmptyQuery passes a negated
     * nonEmptyQuery here, which gives "has field AND NOT non-empty".
     */
    static QueryFactoryResult withMustTerm(final String mustTerm, final QueryFactoryResult qfr) {
        if (emptyResult.equals(qfr)) return qfr;

        final BooleanQueryBuilder b = booleanQuery.getInstance();
        QueryFactoryResults.addMust(qfr, b);
        b.add(EmptyValueQueries.hasFieldQuery(mustTerm), MUST);

        return new QueryFactoryResult(b.build());
    }

    /**
     * containsNoNulls rejects a list with a null element before any clause is added. An empty
     * list, or one holding only the shared empty result, builds a boolean query with no clauses,
     * which matches nothing.
     */
    public static QueryFactoryResult combineAll(final List<QueryFactoryResult> results) {
        Assertions.containsNoNulls("results", results);

        final BooleanQueryBuilder b = booleanQuery.getInstance();

        for (QueryFactoryResult qfr : results) {
            if (emptyResult.equals(qfr)) continue;
            QueryFactoryResults.addShould(qfr, b);
        }

        return new QueryFactoryResult(b.build());
    }

    private static void addMust(final QueryFactoryResult qfr, final BooleanQueryBuilder b) {
        QueryFactoryResults.addClause(qfr, b, MUST);
    }

    private static void addShould(final QueryFactoryResult qfr, final BooleanQueryBuilder b) {
        QueryFactoryResults.addClause(qfr, b, SHOULD);
    }

    /**
     * Example: combineAll([A, negated B]) builds SHOULD A plus SHOULD (all documents AND NOT B),
     * meaning A OR NOT B.
     */
    private static void addClause(final QueryFactoryResult qfr, final BooleanQueryBuilder b, final BooleanClause.Occur occur) {
        // A negated result is added as MUST_NOT; for SHOULD it is first wrapped so it keeps its OR meaning.
        if (qfr.mustNotOccur() && occur == SHOULD) {
            // The MatchAllDocsQuery is needed because a Lucene boolean query made only of MUST_NOT
            // clauses matches nothing, so without it the negated branch would never add any
            // documents.
            final BooleanQueryBuilder nb = booleanQuery.getInstance();
            nb.add(new MatchAllDocsQuery(), MUST);
            nb.add(qfr.getLuceneQuery(), MUST_NOT);
            b.add(nb.build(), SHOULD);
        } else if (qfr.mustNotOccur()) {
            b.add(qfr.getLuceneQuery(), MUST_NOT);
        } else {
            b.add(qfr.getLuceneQuery(), occur);
        }
    }
}
