package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Repository of one entity type on ActiveObjects.
 */
public class ActiveObjectsRepository<T extends RawEntity<K>, K> implements Repository<T> {

    private final ActiveObjects activeObjects;
    private final Class<T> type;

    public ActiveObjectsRepository(ActiveObjects activeObjects, Class<T> type) {
        this.activeObjects = activeObjects;
        this.type = type;
    }

    @Override
    public T create(Map<String, Object> values) {
        return activeObjects.create(type, values);
    }

    @Override
    public List<T> findByQuery(Query query) {
        // ActiveObjects returns an array; Arrays.asList wraps it as a fixed-size list, so callers
        // cannot add to or remove from the result.
        return Arrays.asList(activeObjects.find(type, query));
    }

    @Override
    public void update(T entity) {
        // Nothing set on the entity reaches the database until save is called here.
        entity.save();
    }
}
