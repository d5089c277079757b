package com.soldara.wrapper;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Collects clauses of one Lucene boolean query.
 */
public interface BooleanQueryBuilder {

    /**
     * Returns a builder, so clauses can be chained before build.
     */
    BooleanQueryBuilder add(Query query, BooleanClause.Occur occur);

    org.apache.lucene.search.BooleanQuery build();
}
