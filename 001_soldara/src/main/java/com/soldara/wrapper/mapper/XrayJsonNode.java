/*
 * Contract for a node that is read by field name or index, as a long value, or by size.
 */
package com.soldara.wrapper.mapper;

public interface XrayJsonNode {
    @Override
    String toString();
    JsonNodeProxy get(String field);
    JsonNodeProxy get(int index);
    long asLong();
    int size();
}
