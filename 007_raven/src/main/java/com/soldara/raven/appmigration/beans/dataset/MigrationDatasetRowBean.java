package com.soldara.raven.appmigration.beans.dataset;

import com.soldara.raven.DoNotObfuscate;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A row of a migrated dataset: values by parameter definition id at a row index, or the values of one complex parameter.
 */
@DoNotObfuscate
public class MigrationDatasetRowBean {

    @JsonProperty
    private final String datasetId;

    /**
     * The parameter id of a complex parameter's values. Otherwise this is null.
     */
    @JsonProperty
    private final String parameterId;

    /**
     * These are values by parameter definition id. In JSON the integer keys become strings.
     */
    @JsonProperty
    private final Map<Integer, String> values;

    /**
     * An unset index is 0, the same as the first row.
     */
    @JsonProperty
    private final int index;

    private MigrationDatasetRowBean(Builder builder) {
        this.datasetId = builder.datasetId;
        this.parameterId = builder.parameterId;
        // The map is held as given, not copied.
        this.values = builder.values;
        this.index = builder.index;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public Map<Integer, String> getValues() {
        return values;
    }

    public int getIndex() {
        return index;
    }

    public static class Builder {

        private String datasetId;
        private String parameterId;
        private Map<Integer, String> values;
        private int index;

        public Builder datasetId(String datasetId) {
            this.datasetId = datasetId;
            return this;
        }

        public Builder parameterId(String parameterId) {
            this.parameterId = parameterId;
            return this;
        }

        public Builder values(Map<Integer, String> values) {
            this.values = values;
            return this;
        }

        public Builder index(int index) {
            this.index = index;
            return this;
        }

        public MigrationDatasetRowBean build() {
            return new MigrationDatasetRowBean(this);
        }
    }
}
