package com.soldara.raven.service.executionresult.converter.model.labels;

import java.util.HashMap;
import java.util.Map;

/**
 * Method labels of a report, by test class name.
 */
public class LabelsByClass {
    private final Map<String, LabelsByMethod> labelsByMethod = new HashMap<>();

    /**
     * Null when no labels were recorded for the class.
     */
    public LabelsByMethod getLabelsByMethod(String className) {
        return labelsByMethod.get(className);
    }

    /**
     * Replaces any labels already stored for the same class name.
     */
    public void putLabelsByMethod(String className, LabelsByMethod labels) {
        labelsByMethod.put(className, labels);
    }
}
