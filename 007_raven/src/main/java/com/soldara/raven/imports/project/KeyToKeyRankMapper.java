package com.soldara.raven.imports.project;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rank of each test within each test execution, by issue keys, kept until the issues exist.
 */
public class KeyToKeyRankMapper {
    private final Map<String, Map<String, Integer>> ranks = new LinkedHashMap<>();

    /**
     * A later rank for the same pair replaces the earlier one. Executions and tests keep the order
     * they were first added in.
     */
    public synchronized void add(String parentKey, String childKey, int rank) {
        ranks.computeIfAbsent(parentKey, k -> new LinkedHashMap<>()).put(childKey, rank);
    }

    public synchronized Map<String, Map<String, Integer>> getRanks() {
        return new LinkedHashMap<>(ranks);
    }
}
