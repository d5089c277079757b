package com.soldara.raven.service.jira.impl;

import com.soldara.raven.service.jira.RavenLuceneQueryModifier;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

public class RavenLuceneQueryModifierImpl implements RavenLuceneQueryModifier {

    @Override
    public Query modify(Query query) {
        if (!(query instanceof BooleanQuery)) {
            return query;
        }
        final BooleanQuery booleanQuery = (BooleanQuery) query;
        // The minimum should-match count is kept, and clauses are added in their original order.
        final BooleanQuery.Builder builder = new BooleanQuery.Builder()
                .setMinimumNumberShouldMatch(booleanQuery.getMinimumNumberShouldMatch());
        // An empty query starts as false, so it gets no match-all clause and still matches
        // nothing.
        boolean onlyExcluding = !booleanQuery.clauses().isEmpty();
        for (BooleanClause clause : booleanQuery.clauses()) {
            // Nested queries are modified first, so an all-excluding subquery gets its own
            // match-all clause.
            builder.add(modify(clause.getQuery()), clause.getOccur());
            onlyExcluding &= clause.getOccur() == BooleanClause.Occur.MUST_NOT;
        }
        if (onlyExcluding) {
            // For example, -a -b becomes +*:* -a -b, which matches every issue but those.
            builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return builder.build();
    }
}
