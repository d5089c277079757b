package com.soldara.raven.appmigration.model;

import com.soldara.raven.model.customfields.CustomFieldType2;

/**
 * A test run custom field memento of a migrated test run.
 */
public class MigrationTestRunCustomField {

    private final int id;
    private final String fieldId;
    private final String name;
    private final CustomFieldType2 type;
    /**
     * A long, unlike the int ids.
     */
    private final long rank;
    private final boolean required;
    private final int testRunId;

    /**
     * fieldId and name are adjacent Strings, so swapping them still compiles. fieldId is a value
     * separate from the int id.
     */
    public MigrationTestRunCustomField(int id, String fieldId, String name, CustomFieldType2 type, long rank, boolean required, int testRunId) {
        this.id = id;
        this.fieldId = fieldId;
        this.name = name;
        this.type = type;
        this.rank = rank;
        this.required = required;
        this.testRunId = testRunId;
    }

    public int getId() {
        return id;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public CustomFieldType2 getType() {
        return type;
    }

    public long getRank() {
        return rank;
    }

    public boolean isRequired() {
        return required;
    }

    public int getTestRunId() {
        return testRunId;
    }
}
