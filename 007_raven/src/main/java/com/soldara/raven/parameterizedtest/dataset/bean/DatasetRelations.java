package com.soldara.raven.parameterizedtest.dataset.bean;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For datasets that inherit from another one, the key of the dataset each inherits from: a test run's
 * from its test in the test plan or its test, a test in a test plan's from its test.
 */
public class DatasetRelations {

    /**
     * Keeps insertion order. Adding a child again replaces its parent but keeps the child's first
     * position.
     */
    private final Map<DatasetKey, DatasetKey> parents = new LinkedHashMap<>();

    public void addRelation(DatasetKey child, DatasetKey parent) {
        parents.put(child, parent);
    }

    /** Child key to parent key. */
    public Map<DatasetKey, DatasetKey> getRelations() {
        // This is a read-only view, so relations added later still show through it.
        return Collections.unmodifiableMap(parents);
    }
}
