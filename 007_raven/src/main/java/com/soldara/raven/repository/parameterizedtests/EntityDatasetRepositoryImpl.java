package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;

import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class EntityDatasetRepositoryImpl implements EntityDatasetRepository {

    /**
     * Ends in "AND" so that the condition on the sub-entity column can be appended.
     */
    private static final String BY_ENTITY = EntityDatasetSize.COLUMN_ENTITY_ID + " = ? AND "
            + EntityDatasetSize.COLUMN_PARAM_ENTITY_TYPE + " = ? AND ";

    private final ActiveObjects activeObjects;

    public EntityDatasetRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<EntityDatasetSize> findDatasetSize(DatasetKey datasetKey) {
        Long subEntityId = datasetKey.getParameterizedTestId();
        // A null parameterized test id needs IS NULL, because "= NULL" matches no row in SQL.
        Query query = subEntityId == null
                ? Query.select().where(BY_ENTITY + EntityDatasetSize.COLUMN_SUB_ENTITY_ID + " IS NULL",
                        datasetKey.getEntityId(), datasetKey.getEntityType().name())
                : Query.select().where(BY_ENTITY + EntityDatasetSize.COLUMN_SUB_ENTITY_ID + " = ?",
                        datasetKey.getEntityId(), datasetKey.getEntityType().name(), subEntityId);
        // Ordered by id, so if a key has several records, the oldest one is used.
        EntityDatasetSize[] sizes = activeObjects.find(EntityDatasetSize.class, query.order(EntityDatasetSize.COLUMN_ID + " ASC"));
        return sizes.length == 0 ? Optional.empty() : Optional.of(sizes[0]);
    }

    @Override
    public EntityDatasetSize saveIterationCount(DatasetKey datasetKey, DatasetIterationCount count) {
        Optional<EntityDatasetSize> existing = findDatasetSize(datasetKey);
        // Updating the existing record keeps one record per key. A key with no parameterized test
        // id is created with a null sub-entity.
        if (existing.isPresent()) {
            EntityDatasetSize size = existing.get();
            size.setIterationSize(count.getCount());
            size.setParameterSize(count.getParameterCount());
            size.save();
            return size;
        }
        return activeObjects.create(EntityDatasetSize.class,
                new DBParam(EntityDatasetSize.COLUMN_ENTITY_ID, datasetKey.getEntityId()),
                new DBParam(EntityDatasetSize.COLUMN_PARAM_ENTITY_TYPE, datasetKey.getEntityType().name()),
                new DBParam(EntityDatasetSize.COLUMN_SUB_ENTITY_ID, datasetKey.getParameterizedTestId()),
                new DBParam(EntityDatasetSize.COLUMN_ITERATION_SIZE, count.getCount()),
                new DBParam(EntityDatasetSize.COLUMN_PARAMETER_SIZE, count.getParameterCount()));
    }
}
