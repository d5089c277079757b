package com.soldara.wrapper;

import org.apache.lucene.search.Query;

/**
 * Wraps the query in Lucene's boost query.
 */
public class BoostQueryImpl implements BoostQuery {

    @Override
    public Query setBoost(Query query, float boost) {
        // Lucene's BoostQuery scales the scores of the wrapped query by boost and leaves the set
        // of matches unchanged.
        return new org.apache.lucene.search.BoostQuery(query, boost);
    }
}
