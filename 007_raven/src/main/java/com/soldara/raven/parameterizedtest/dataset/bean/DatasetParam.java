package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * A parameter definition of the dataset named by the key, to be stored.
 */
public final class DatasetParam {

    private final ParamDefinition definition;
    private final DatasetKey key;

    private DatasetParam(ParamDefinition definition, DatasetKey key) {
        this.definition = definition;
        this.key = key;
    }

    /**
     * Both references are kept exactly as given, and neither is checked for null.
     */
    public static DatasetParam create(ParamDefinition definition, DatasetKey key) {
        return new DatasetParam(definition, key);
    }

    public ParamDefinition getDefinition() {
        return definition;
    }

    public DatasetKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        // A missing definition prints as "null" after the slash rather than throwing.
        return key + "/" + (definition == null ? null : definition.getName());
    }
}
