/*
 * Top-level result of a query: a list of entities plus a total count. Gson reads the count from
 * the JSON key "TotalResults". The entities list comes from the key matching its field name,
 * "entities", since it carries no annotation.
 */
package com.soldara.raven.hpqcimport.response;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center response.
 */
public class Response {

    private final Collection<ResponseEntity> entities;
    /**
     * Gson maps the JSON key "TotalResults" onto this field. The entity list has no annotation, so
     * it is read from the key "entities".
     */
    @SerializedName("TotalResults")
    private final Integer totalResults;

    public Response(Collection<ResponseEntity> entities, int totalResults) {
        // The entity collection is copied into a new list. The int total is autoboxed into the
        // Integer field.
        this.entities = Lists.newArrayList(entities);
        this.totalResults = totalResults;
    }

    public Collection<ResponseEntity> getEntities() {
        return entities;
    }

    public Integer getTotalResults() {
        return totalResults;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final Response response = (Response) o;

        // Entity lists are compared in order, element by element, using ResponseEntity equality on
        // the field lists.
        return Objects.equals(entities, response.entities) &&
                Objects.equals(totalResults, response.totalResults);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entities, totalResults);
    }
}
