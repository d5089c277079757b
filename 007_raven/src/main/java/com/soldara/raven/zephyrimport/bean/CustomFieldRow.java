package com.soldara.raven.zephyrimport.bean;

/**
 * A Zephyr custom field as read from Zephyr's tables, with the test type its Raven field is for.
 */
public class CustomFieldRow {
    private final int id;
    private final String name;
    private final String type;
    private final String description;
    /**
     * Like the other values, kept as read and not checked.
     */
    private final String testTypeValue;

    public CustomFieldRow(int id, String name, String type, String description, String testTypeValue) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.testTypeValue = testTypeValue;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getTestTypeValue() {
        return testTypeValue;
    }
}
