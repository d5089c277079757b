package com.soldara.raven.zephyrimport.bean;

import com.soldara.raven.beans.customfields.CustomFieldBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Raven custom fields that Zephyr custom fields were imported into, by Zephyr field id.
 */
public class ImportResult {
    /**
     * Keeps insertion order; adding a Zephyr field id again replaces its field but keeps its first
     * position.
     */
    private final Map<Integer, CustomFieldBean> results = new LinkedHashMap<>();

    public void addCustomField(int zephyrCustomFieldId, CustomFieldBean customField) {
        results.put(zephyrCustomFieldId, customField);
    }

    public void addResults(Map<Integer, CustomFieldBean> otherResults) {
        // Entries of the other map replace those with the same Zephyr field id.
        results.putAll(otherResults);
    }

    public Map<Integer, CustomFieldBean> getResults() {
        return results;
    }
}
