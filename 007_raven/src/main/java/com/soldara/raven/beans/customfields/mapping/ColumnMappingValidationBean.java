package com.soldara.raven.beans.customfields.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of validating an import's column mapping: one list per kind of problem, each entry a
 * field with its rows and values, plus free-text messages keyed by row.
 */
public class ColumnMappingValidationBean {
    private List<InvalidCustomFieldValuesBean> customFieldsWithEmptyRequiredValues;
    private List<InvalidCustomFieldValuesBean> customFieldsWithInvalidDates;
    private List<InvalidCustomFieldValuesBean> customFieldsWithInvalidOptions;
    private List<InvalidCustomFieldValuesBean> customFieldsWithInvalidValues;
    private List<InvalidCustomFieldValuesBean> customFieldsWithInvalidDateTimes;
    private List<InvalidCustomFieldValuesBean> customFieldsWithInvalidNumbers;
    private List<InvalidCustomFieldValuesBean> customFieldsWithInvalidUsers;
    private Map<Integer, List<String>> errorMessages;

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithEmptyRequiredValues() {
        return customFieldsWithEmptyRequiredValues;
    }

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithInvalidDates() {
        return customFieldsWithInvalidDates;
    }

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithInvalidOptions() {
        return customFieldsWithInvalidOptions;
    }

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithInvalidValues() {
        return customFieldsWithInvalidValues;
    }

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithInvalidDateTimes() {
        return customFieldsWithInvalidDateTimes;
    }

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithInvalidNumbers() {
        return customFieldsWithInvalidNumbers;
    }

    public List<InvalidCustomFieldValuesBean> getCustomFieldsWithInvalidUsers() {
        return customFieldsWithInvalidUsers;
    }

    public Map<Integer, List<String>> getErrorMessages() {
        return errorMessages;
    }

    /**
     * The lists and map are the builder's own objects, not copies, so adding to the builder after
     * build() also changes the built bean.
     */
    private ColumnMappingValidationBean(Builder builder) {
        this.customFieldsWithEmptyRequiredValues = builder.emptyRequiredValues;
        this.customFieldsWithInvalidDates = builder.invalidDates;
        this.customFieldsWithInvalidOptions = builder.invalidOptions;
        this.customFieldsWithInvalidValues = builder.invalidValues;
        this.customFieldsWithInvalidDateTimes = builder.invalidDateTimes;
        this.customFieldsWithInvalidNumbers = builder.invalidNumbers;
        this.customFieldsWithInvalidUsers = builder.invalidUsers;
        this.errorMessages = builder.errorMessages;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Valid only when every list and the message map are empty. Built through the builder, none of
     * them is null.
     */
    public boolean mappingIsValid() {
        return customFieldsWithEmptyRequiredValues.isEmpty() && customFieldsWithInvalidDates.isEmpty()
                && customFieldsWithInvalidOptions.isEmpty() && customFieldsWithInvalidValues.isEmpty()
                && customFieldsWithInvalidDateTimes.isEmpty() && customFieldsWithInvalidNumbers.isEmpty()
                && customFieldsWithInvalidUsers.isEmpty() && errorMessages.isEmpty();
    }

    public static class Builder {
        private final List<InvalidCustomFieldValuesBean> emptyRequiredValues = new ArrayList<>();
        private final List<InvalidCustomFieldValuesBean> invalidDates = new ArrayList<>();
        private final List<InvalidCustomFieldValuesBean> invalidOptions = new ArrayList<>();
        private final List<InvalidCustomFieldValuesBean> invalidValues = new ArrayList<>();
        private final List<InvalidCustomFieldValuesBean> invalidDateTimes = new ArrayList<>();
        private final List<InvalidCustomFieldValuesBean> invalidNumbers = new ArrayList<>();
        private final List<InvalidCustomFieldValuesBean> invalidUsers = new ArrayList<>();
        /**
         * LinkedHashMap keeps rows in the order they were first reported.
         */
        private final Map<Integer, List<String>> errorMessages = new LinkedHashMap<>();

        /**
         * Messages for one row accumulate across calls instead of replacing earlier ones, e.g.
         * adding [a] then [b] for row 3 gives row 3 -> [a, b].
         */
        public Builder addErrorMessages(Integer row, Collection<String> messages) {
            errorMessages.computeIfAbsent(row, r -> new ArrayList<>()).addAll(messages);
            return this;
        }

        /**
         * Each add method appends, so calling it twice keeps both batches, duplicates included.
         */
        public Builder addCustomFieldsWithEmptyRequiredValues(List<InvalidCustomFieldValuesBean> values) {
            emptyRequiredValues.addAll(values);
            return this;
        }

        public Builder addCustomFieldsWithInvalidDates(List<InvalidCustomFieldValuesBean> values) {
            invalidDates.addAll(values);
            return this;
        }

        public Builder addCustomFieldsWithInvalidOptions(List<InvalidCustomFieldValuesBean> values) {
            invalidOptions.addAll(values);
            return this;
        }

        public Builder addCustomFieldsWithInvalidValues(List<InvalidCustomFieldValuesBean> values) {
            invalidValues.addAll(values);
            return this;
        }

        public Builder addCustomFieldsWithInvalidDateTimes(List<InvalidCustomFieldValuesBean> values) {
            invalidDateTimes.addAll(values);
            return this;
        }

        public Builder addCustomFieldsWithInvalidNumbers(List<InvalidCustomFieldValuesBean> values) {
            invalidNumbers.addAll(values);
            return this;
        }

        public Builder addCustomFieldsWithInvalidUsers(List<InvalidCustomFieldValuesBean> values) {
            invalidUsers.addAll(values);
            return this;
        }

        public ColumnMappingValidationBean build() {
            return new ColumnMappingValidationBean(this);
        }
    }
}
