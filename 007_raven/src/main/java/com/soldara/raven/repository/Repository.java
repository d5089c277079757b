package com.soldara.raven.repository;

import java.util.List;
import java.util.Map;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Plain reads and writes of one entity type.
 */
public interface Repository<T extends RawEntity<?>> {

    T create(Map<String, Object> values);

    List<T> findByQuery(Query query);

    void update(T entity);
}
