package com.soldara.raven.configuration.node;

import java.util.Map;

/*
 * Simple Type to construct Configuration Hierarchies
 */
public interface ConfigNode {

    /**
     * Returns this node keyed by its own name, so a parent can merge its children's maps with
     * putAll.
     */
    Map<String, Object> toMap();

    String getName();
}
