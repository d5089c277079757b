package com.soldara.raven.service.executionresult.converter.model.labels;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels of the methods of one test class, by method name.
 */
public class LabelsByMethod {
    private final Map<String, LabelSet> labelSets = new HashMap<>();

    /**
     * Null when the method has no recorded labels.
     */
    public LabelSet getLabelSet(String methodName) {
        return labelSets.get(methodName);
    }

    /**
     * Replaces any label set already stored for the same method name.
     */
    public void putLabelSet(String methodName, LabelSet labelSet) {
        labelSets.put(methodName, labelSet);
    }
}
