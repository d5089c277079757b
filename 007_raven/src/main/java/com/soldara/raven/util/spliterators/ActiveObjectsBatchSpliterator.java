package com.soldara.raven.util.spliterators;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.SQLException;
import java.util.Spliterator;

import net.java.ao.EntityManager;
import net.java.ao.Query;

/**
 * Handles the flat map operators of small row counts returned by an Active Objects query.
 *
 * @param <T> Must be an acceptable AO_Entity class.
 */
public class ActiveObjectsBatchSpliterator<T> extends ArrayBasedBatchSpliterator<T> {

    /**
     * The page size, applied to the query as its limit on every fetch.
     */
    private static final int BATCH_SIZE = 1000;

    private final EntityManager em;
    private final Query query;
    private final Class clazz;

    /**
     * Package constructor.
     *
     * @param em    EntityManager.
     * @param clazz {@link Class} used to perform an EntityManager find query
     * @param query A query to be iterated on.
     * @param batchSize The batch size that should be used with this spliterator.
     */
    ActiveObjectsBatchSpliterator(EntityManager em, Class clazz, Query query, int batchSize) {
        // The error text for a null clazz is "Query is null", the same as for a null query.
        super(Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED, batchSize);

        if (em == null)   throw new NullPointerException("EntityManager is null");
        if (query == null)   throw new NullPointerException("Query is null");
        if (clazz == null)   throw new NullPointerException("Query is null");

        this.em = em;
        this.query = query;
        this.clazz = clazz;
    }

    public ActiveObjectsBatchSpliterator(ActiveObjects ao, Class clazz, Query query) {
        this(ActiveObjectsUtil.getEntityManager(ao), clazz, query, BATCH_SIZE);
    }

    public ActiveObjectsBatchSpliterator(EntityManager em, Class clazz, Query query) {
        this(em, clazz, query, BATCH_SIZE);
    }

    @Override
    T[] getNextChunk() {
        try {
            // Unchecked cast of the found entities.
            return (T[]) em.find(clazz, query.offset(nextRow.get()).limit(getBatchSize()));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void streamEnded() {

    }
}
