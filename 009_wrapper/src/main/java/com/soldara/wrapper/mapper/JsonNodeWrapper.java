/*
 * Wraps a Jackson JsonNode behind the proxy types, delegating each read and wrapping every child
 * node again.
 */
package com.soldara.wrapper.mapper;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonNodeWrapper extends JsonNodeProxy implements XrayJsonNode {

    private final JsonNode jsonNode;

    public JsonNodeWrapper(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    @Override
    public String toString() {
        return jsonNode.toString();
    }

    @Override
    public JsonNodeWrapper get(String field) {
        // Jackson returns null for a missing field, and that null is wrapped too. The result is
        // never null, but its inner node can be.
        return new JsonNodeWrapper(jsonNode.get(field));
    }

    public JsonNodeProxy get(int index) {
        return new JsonNodeWrapper(jsonNode.get(index));
    }

    public long asLong() {
        return jsonNode.asLong();
    }

    public int size() {
        return jsonNode.size();
    }

    public JsonNode getJsonNode() {
        return jsonNode;
    }
}
