package com.soldara.raven.service.executionresult.converter.model.traits;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * What the traits of an xUnit.net test say about it: the test key, requirements and labels.
 */
public class TestAttributes {
    private String testKey;
    /**
     * Linked sets keep the traits in the order they were read, and they drop duplicates.
     */
    private final Set<String> requirementKeys = new LinkedHashSet<>();
    private final Set<String> labels = new LinkedHashSet<>();

    public Optional<String> getTestKey() {
        return Optional.ofNullable(testKey);
    }

    /**
     * A later key replaces an earlier one, so the last key-bearing trait wins.
     */
    public void setTestKey(String testKey) {
        this.testKey = testKey;
    }

    /**
     * Returns the live set, so callers can change it.
     */
    public Set<String> getRequirementKeys() {
        return requirementKeys;
    }

    public void addRequirementKey(String requirementKey) {
        requirementKeys.add(requirementKey);
    }

    public Set<String> getLabels() {
        return labels;
    }

    public void addLabel(String label) {
        labels.add(label);
    }
}
