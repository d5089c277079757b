/*
 * Serializes, deserializes, converts and parses JSON, with proxy types for type references, tree
 * nodes and feature flags in place of a mapper library's own types. Configuration methods return a
 * mapper, so settings can be chained before use.
 */
package com.soldara.wrapper;

import com.soldara.wrapper.mapper.DeserializationFeatureProxy;
import com.soldara.wrapper.mapper.FeatureProxy;
import com.soldara.wrapper.mapper.JsonNodeProxy;
import com.soldara.wrapper.mapper.TypeReferenceProxy;

import java.io.IOException;

public interface ObjectMapperProxy {
    byte[] writeValueAsBytes(Object value) throws IOException;

    String writeValueAsString(Object value) throws IOException;

    String writeValueAsStringWithDefaultPrettyPrinter(Object value) throws IOException;

    <T> T convertValue(Object fromValue, Class<T> toValueType) throws IllegalArgumentException;

    void registerSubtypes(Class<?> type, String name);

    <T> T readValue(String src, Class<T> valueType) throws IOException;

    <T> T readValue(String src, TypeReferenceProxy<T> valueTypeRef) throws IOException;

    <T> T readValueTraverse(JsonNodeProxy src, Class<T> valueType) throws IOException;

    JsonNodeProxy readTree(String src) throws IOException;

    /**
     * Returns a mapper so calls can be chained; callers should keep using the returned instance.
     */
    ObjectMapperProxy configure(FeatureProxy feature, boolean state);

    ObjectMapperProxy configure(DeserializationFeatureProxy feature, boolean state);
}
