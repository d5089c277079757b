/*
 * Represents one named field of a returned record, carrying its list of values. Gson reads the
 * name from the JSON key "Name". The values come from the key "values", since that field has no
 * annotation.
 */
package com.soldara.raven.hpqcimport.response;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center response field.
 */
public class ResponseField {

    @SerializedName("Name")
    private final String name;
    /**
     * Unannotated, so Gson matches it against the JSON key with the same name as the field,
     * "values".
     */
    private final List<ResponseValue> values;

    public ResponseField(String name, List<ResponseValue> values) {
        this.name = name;
        // The values are copied into a new list, so the caller's list stays separate from this
        // field's list.
        this.values = Lists.newArrayList(values);
    }

    public String getName() {
        return name;
    }

    public List<ResponseValue> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final ResponseField field = (ResponseField) o;

        // Two fields are equal only when their names match and their value lists hold equal values
        // in the same order.
        return Objects.equals(name, field.name) &&
                Objects.equals(values, field.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, values);
    }
}
