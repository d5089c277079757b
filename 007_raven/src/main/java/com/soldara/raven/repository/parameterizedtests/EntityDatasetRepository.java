package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;

import java.util.Optional;

/**
 * The number of iterations and parameters of the dataset of each entity.
 */
@RavenComponent
public interface EntityDatasetRepository {

    /**
     * Empty when no counts are stored for the key.
     */
    Optional<EntityDatasetSize> findDatasetSize(DatasetKey datasetKey);

    /**
     * Stores the counts of the dataset, replacing the ones stored before.
     */
    EntityDatasetSize saveIterationCount(DatasetKey datasetKey, DatasetIterationCount count);
}
