package com.soldara.wrapper;

/**
 * Hands out builders of Lucene boolean queries.
 */
public interface BooleanQuery {

    /**
     * Each builder collects the clauses of one query only.
     */
    BooleanQueryBuilder getInstance();
}
