/*
 * Records one change made to a test run, for migration. It holds who made the change, which field
 * changed, the old and new values, any values added or removed, optional step, example and
 * iteration positions, custom field details and a date. Instances are created through the nested
 * Builder, whose build() passes every collected value to the private constructor. The four value
 * fields can still be changed through setters afterwards. Null fields are left out of the JSON, so
 * each activity carries only the parts that apply to it.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL drops every null field from the output. For example, a builder given only accountId,
 * field and an empty addedValues list yields JSON with just those three properties.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class MigrationActivityBean {

    @JsonProperty
    private final String accountId;

    @JsonProperty
    private final String field;

    /**
     * oldValue, newValue, addedValues and removedValue are not final, so the setters below can
     * replace them after building.
     */
    @JsonProperty
    private String oldValue;

    @JsonProperty
    private String newValue;

    @JsonProperty
    private List<String> addedValues;

    /**
     * Typed as Object, so the JSON shape of a removed value depends entirely on what the caller
     * stores here.
     */
    @JsonProperty
    private Object removedValue;

    @JsonProperty
    private final Integer stepIndex;

    @JsonProperty
    private final Integer exampleIndex;

    @JsonProperty
    private final String customField;

    @JsonProperty
    private final String customFieldType;

    @JsonProperty
    private final Long date;

    @JsonProperty
    private final Integer iterationIndex;

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private MigrationActivityBean(String accountId, String field, String oldValue, String newValue, List<String> addedValues, Object removedValue, Integer stepIndex, Integer exampleIndex,String customField, String customFieldType, Long date, Integer iterationIndex) {
        this.accountId = accountId;
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
        // addedValues must be non-null here, so build() throws NullPointerException unless
        // setAddedValues was first called with a list. Pass an empty list when nothing was added.
        this.addedValues = Collections.unmodifiableList(addedValues);
        this.removedValue = removedValue;
        this.stepIndex = stepIndex;
        this.exampleIndex = exampleIndex;
        this.customField = customField;
        this.customFieldType = customFieldType;
        this.date = date;
        this.iterationIndex = iterationIndex;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getField() {
        return field;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public List<String> getAddedValues() {
        return addedValues;
    }

    public Object getRemovedValue() {
        return removedValue;
    }

    public Integer getStepIndex() {
        return stepIndex;
    }

    public Integer getExampleIndex() {
        return exampleIndex;
    }

    public String getCustomField() {
        return customField;
    }

    public String getCustomFieldType() {
        return customFieldType;
    }

    public Long getDate() {
        return date;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setRemovedValue(Object removedValue) {
        this.removedValue = removedValue;
    }

    /**
     * Stores the given list as is, without the read-only wrapping the constructor applies. Null is
     * accepted here and is then left out of the JSON.
     */
    public void setAddedValues(List<String> addedValues) {
        this.addedValues = addedValues;
    }

    public Integer getIterationIndex() {
        return iterationIndex;
    }

    /**
     * Mutable collector with one chained setter per bean field, each starting as null. build() can
     * be called repeatedly, and each call makes a new bean from the current values.
     */
    public static class Builder {

        private String field;

        private String oldValue;

        private String accountId;

        private String newValue;

        private List<String> addedValues;

        private Object removedValue;

        private Integer stepIndex;

        private Integer exampleIndex;

        private String customField;

        private String customFieldType;

        private Long date;

        private Integer iterationIndex;

        public Builder setField(String field) {
            this.field = field;
            return this;
        }

        public Builder setOldValue(String oldValue) {
            this.oldValue = oldValue;
            return this;
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setNewValue(String newValue) {
            this.newValue = newValue;
            return this;
        }

        /**
         * Wraps the list immediately, so a null argument fails here rather than at build().
         */
        public Builder setAddedValues(List<String> addedValues) {
            this.addedValues = Collections.unmodifiableList(addedValues);
            return this;
        }

        public Builder setRemovedValue(Object removedValue) {
            this.removedValue = removedValue;
            return this;
        }

        public Builder setStepIndex(Integer stepIndex) {
            this.stepIndex = stepIndex;
            return this;
        }

        public Builder setExampleIndex(Integer exampleIndex) {
            this.exampleIndex = exampleIndex;
            return this;
        }

        public Builder setCustomField(String customField) {
            this.customField = customField;
            return this;
        }

        public Builder setCustomFieldType(String customFieldType) {
            this.customFieldType = customFieldType;
            return this;
        }

        public Builder setDate(Long date) {
            this.date = date;
            return this;
        }

        public Builder setIterationIndex(Integer iterationIndex) {
            this.iterationIndex = iterationIndex;
            return this;
        }

        /**
         * Argument order must follow the private constructor's parameter list. Several adjacent
         * parameters share a type, so a swap would still compile.
         */
        public MigrationActivityBean build() {
            return new MigrationActivityBean(accountId, field, oldValue, newValue, addedValues, removedValue, stepIndex, exampleIndex, customField, customFieldType, date, iterationIndex);
        }
    }

}
