package com.soldara.wrapper;

import org.apache.lucene.search.Query;

/**
 * Gives a Lucene query a score boost.
 */
public interface BoostQuery {

    /**
     * Returns the boosted query, to be used in place of the given one.
     */
    Query setBoost(Query query, float boost);
}
