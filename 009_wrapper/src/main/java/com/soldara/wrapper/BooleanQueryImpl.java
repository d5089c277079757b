package com.soldara.wrapper;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Builders over Lucene's own boolean query builder.
 */
public class BooleanQueryImpl implements BooleanQuery {

    @Override
    public BooleanQueryBuilder getInstance() {
        // A new builder on every call, so clauses of separate queries never mix.
        return new LuceneBooleanQueryBuilder();
    }

    private static class LuceneBooleanQueryBuilder implements BooleanQueryBuilder {

        private final org.apache.lucene.search.BooleanQuery.Builder builder = new org.apache.lucene.search.BooleanQuery.Builder();

        @Override
        public BooleanQueryBuilder add(Query query, BooleanClause.Occur occur) {
            builder.add(query, occur);
            // Returns itself so that clauses can be chained.
            return this;
        }

        @Override
        public org.apache.lucene.search.BooleanQuery build() {
            // Builds from the clauses added so far; adding more afterwards affects only later
            // builds.
            return builder.build();
        }
    }
}
