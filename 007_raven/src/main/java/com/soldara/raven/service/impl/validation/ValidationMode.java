package com.soldara.raven.service.impl.validation;

/**
 * How a test run's memento is built: when the run is validated (its dataset is synced from the test), or when
 * results are imported into it (the dataset the import stored is kept).
 */
public enum ValidationMode
{
    /**
     * DEFAULT syncs the run's dataset from the test; IMPORT_RESULTS keeps the dataset the import
     * stored.
     */
    DEFAULT(true),
    IMPORT_RESULTS(false);

    private final boolean syncDataset;

    ValidationMode(boolean syncDataset)
    {
        this.syncDataset = syncDataset;
    }

    public boolean shouldSyncDataset()
    {
        return syncDataset;
    }
}
