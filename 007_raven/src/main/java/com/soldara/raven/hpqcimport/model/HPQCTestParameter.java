/*
 * Stores one parameter record: its id, the owning test's id, a name, a default value and a
 * reference count. It has only getters and does not override equals or hashCode, so instances
 * compare by identity.
 */
package com.soldara.raven.hpqcimport.model;

/**
 * Represents an HP Quality Center test parameter.
 */
public class HPQCTestParameter {

    private final int id;
    private final int testId;
    private final String name;
    private final String defaultValue;
    private final int refCount;

    public HPQCTestParameter(int id, int testId, String name, String defaultValue, int refCount) {
        this.id = id;
        this.testId = testId;
        this.name = name;
        this.defaultValue = defaultValue;
        this.refCount = refCount;
    }

    public int getId() {
        return id;
    }

    public int getTestId() {
        return testId;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getRefCount() {
        return refCount;
    }
}
