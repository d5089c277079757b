package com.soldara.raven.beans;

import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestType;

import java.util.Objects;

public class PreConditionMementoBean {
    private String key;
    private String summary;
    private TestType type;
    private String legacyType;
    private String conditions;

    public PreConditionMementoBean(String key, String summary, TestType type, String legacyType, String conditions) {
        this.key = key;
        this.summary = summary;
        this.type = type;
        this.legacyType = legacyType;
        this.conditions = conditions;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public TestType getType() {
        return type;
    }

    public String getLegacyType() {
        return legacyType;
    }

    public String getConditions() {
        return conditions;
    }

    /**
     * The result's string type goes into legacyType. The enum type is supplied separately by the
     * caller.
     */
    public PreConditionMementoBean(PreCondResult result, TestType type) {
        this(result.getKey(), result.getSummary(), type, result.getType(), result.getConditions());
    }

    /**
     * legacyType is not compared, so two mementos that differ only in legacyType are equal. type
     * is compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PreConditionMementoBean)) {
            return false;
        }
        PreConditionMementoBean that = (PreConditionMementoBean) o;
        return Objects.equals(key, that.key) && Objects.equals(summary, that.summary) && type == that.type
                && Objects.equals(conditions, that.conditions);
    }

    /**
     * Uses the same four fields as equals so that equal mementos share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(key, summary, type, conditions);
    }
}
