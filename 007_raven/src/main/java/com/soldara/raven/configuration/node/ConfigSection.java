/*
 * Branch of a configuration tree that holds child nodes in insertion order and renders them by
 * merging every child's map into one nested map under its own name.
 */
package com.soldara.raven.configuration.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigSection implements ConfigNode {

    private String name;
    private List<ConfigNode> children;

    public ConfigSection(String name) {
        this.name = name;
        this.children = new ArrayList<>();
    }

    public void addChild(ConfigNode child) {
        this.children.add(child);
    }

    public List<ConfigNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> thisMap = new LinkedHashMap<>();
        // Children are merged flat, so a later child whose name repeats an earlier one overwrites
        // that entry's value, while the LinkedHashMap keeps the order in which names first appear.
        children.forEach(c -> thisMap.putAll(c.toMap()));
        Map<String, Object> topMap = new HashMap<>();
        topMap.put(name, thisMap);
        return topMap;
    }

}
