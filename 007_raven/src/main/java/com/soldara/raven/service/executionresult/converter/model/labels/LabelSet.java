package com.soldara.raven.service.executionresult.converter.model.labels;

import java.util.Set;

/**
 * Labels of one test method, taken from the groups it belongs to.
 */
public class LabelSet {
    private final Set<String> labels;

    /**
     * Keeps the given set itself, so labels added here also appear in the caller's set. Adding
     * fails if that set is unmodifiable.
     */
    public LabelSet(Set<String> labels) {
        this.labels = labels;
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    public Set<String> getLabels() {
        return labels;
    }
}
