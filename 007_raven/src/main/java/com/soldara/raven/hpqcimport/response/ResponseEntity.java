/*
 * Wraps the list of fields for one returned record, read by Gson from the JSON key "Fields".
 * getFields turns that list into a lookup from field name to field.
 */
package com.soldara.raven.hpqcimport.response;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center response entity.
 */
public class ResponseEntity {

    @SerializedName("Fields")
    private final List<ResponseField> fields;

    public ResponseEntity(List<ResponseField> fields) {
        this.fields = Lists.newArrayList(fields);
    }

    /**
     * Builds a new map on every call, so repeated lookups re-scan the list. Collectors.toMap
     * throws IllegalStateException if two fields share a name. For example, fields named "id",
     * "name" and "id" fail rather than keep one. The returned map does not keep the list's order.
     */
    public Map<String, ResponseField> getFields() {
        return fields.stream()
                .collect(Collectors.toMap(ResponseField::getName, field -> field));
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final ResponseEntity entity = (ResponseEntity) o;

        return Objects.equals(fields, entity.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields);
    }
}
