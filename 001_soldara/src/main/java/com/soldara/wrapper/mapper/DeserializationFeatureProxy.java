package com.soldara.wrapper.mapper;

/**
 * Deserialization feature flags named after the JSON mapper's own, so callers can select options
 * without depending on the mapper library's enum.
 */
public enum DeserializationFeatureProxy {
    /**
     * Constant names must stay equal to the mapper features they are named after.
     */
    FAIL_ON_UNKNOWN_PROPERTIES,
    ACCEPT_SINGLE_VALUE_AS_ARRAY,
    ACCEPT_EMPTY_STRING_AS_NULL_OBJECT
}
