package com.soldara.raven.hpqcimport.response;

import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents one value of an HP Quality Center response field.
 */
public class ResponseValue {

    private final String value;

    public ResponseValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Equal by value alone. Two null values are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        return Objects.equals(value, ((ResponseValue) o).value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null value hashes to 0.
        return Objects.hashCode(value);
    }
}
