package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.util.OperationResult;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The datasets (parameters and rows) of parameterized tests, test plans, executions, test runs and called steps.
 */
@RavenComponent
public interface DatasetManager {

    /**
     * Datasets read together, by key.
     */
    final class Datasets {
        /**
         * Never null: the constructor turns a null map into an empty one, so find needs no null
         * check.
         */
        private final Map<DatasetKey, DatasetBean> datasets;

        public Datasets(Map<DatasetKey, DatasetBean> datasets) {
            // The given map is kept as is, not copied. Later changes to it show through.
            this.datasets = datasets == null ? Collections.emptyMap() : datasets;
        }

        /**
         * Empty both for a key missing from the map and for one mapped to null.
         */
        public Optional<DatasetBean> find(DatasetKey key) {
            return Optional.ofNullable(datasets.get(key));
        }
    }

    /**
     * Iteration counts of datasets read together, by key.
     */
    final class IterationCounts {
        private final Map<DatasetKey, DatasetIterationCount> counts;

        public IterationCounts(Map<DatasetKey, DatasetIterationCount> counts) {
            // Same null handling as Datasets: a null map becomes the immutable empty map.
            this.counts = counts == null ? Collections.emptyMap() : counts;
        }

        public Optional<DatasetIterationCount> forKey(DatasetKey key) {
            return Optional.ofNullable(counts.get(key));
        }

        /**
         * Returns the held map itself. After a null input that is the immutable empty map, so
         * callers must not write to it.
         */
        public Map<DatasetKey, DatasetIterationCount> getCounts() {
            return counts;
        }
    }

    /**
     * A dataset built from the entity's defaults (not stored).
     */
    final class DefaultDataset {
        private final DatasetBean dataset;

        public DefaultDataset(DatasetBean dataset) {
            this.dataset = dataset;
        }

        public DatasetBean getDataset() {
            return dataset;
        }
    }

    /**
     * True when the key has a stored dataset of its own (an empty one included).
     */
    boolean exists(DatasetKey key);

    /**
     * The stored dataset of the key, resolved (inherited from the parent entity where the key has none).
     */
    Dataset getDataset(DatasetKey key);

    /**
     * The stored dataset of the key; fails when it cannot be read.
     */
    OperationResult<DatasetBean> getRows(DatasetKey key);

    Optional<DatasetBean> findByKey(DatasetKey key);

    /**
     * Reads all keys at once. Look each key up with Datasets.find, which tolerates missing keys.
     */
    Datasets getDatasets(Set<DatasetKey> keys);

    /**
     * Look each key up with IterationCounts.forKey; a missing key gives empty.
     */
    IterationCounts getIterationCounts(Set<DatasetKey> keys);

    DatasetIterationCount countIterations(DatasetBean dataset);

    /**
     * The dataset with its rows filled in, one value of each parameter for each iteration (the index of a
     * value is its iteration): each row of the non-combinatorial parameters is combined with every value of
     * each combinatorial parameter.
     */
    DatasetBean resolve(DatasetBean dataset);

    /**
     * Same as {@link #resolve}, for the content of a dataset.
     */
    DatasetBean resolveDatasetBean(DatasetBean content);

    /**
     * The result is not stored. Pass it to saveDataset to keep it.
     */
    DefaultDataset buildDefaultDataset(DatasetKey key);

    /**
     * Use this rather than save where a failure must be seen, since save ignores the result.
     */
    OperationResult<DatasetBean> saveDataset(DatasetKey key, DatasetBean dataset);

    /**
     * As {@link #saveDataset}, ignoring the result.
     */
    void save(DatasetKey key, DatasetBean dataset);

    /**
     * True when a stored dataset was deleted.
     */
    boolean deleteDataset(DatasetKey key);

    /**
     * The most parameters a dataset may have.
     */
    int getMaxParameters();
}
