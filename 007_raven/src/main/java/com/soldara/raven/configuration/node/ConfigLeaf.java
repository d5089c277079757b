/*
 * Leaf of a configuration tree: a single name paired with one value, rendered by toMap as a
 * one-entry immutable map from that name to the value.
 */
package com.soldara.raven.configuration.node;

import java.util.Collections;
import java.util.Map;

public class ConfigLeaf implements ConfigNode {

    private String name;
    private Object value;

    public ConfigLeaf(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public Map<String, Object> toMap() {
        return Collections.singletonMap(name, value);
    }

    @Override
    public String getName() {
        return name;
    }

}
