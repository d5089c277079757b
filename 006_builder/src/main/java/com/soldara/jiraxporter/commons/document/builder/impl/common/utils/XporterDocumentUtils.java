package com.soldara.jiraxporter.commons.document.builder.impl.common.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Helpers shared by the word and cells builders.
 */
public final class XporterDocumentUtils {

    private static final String JQL_ISSUES = "JQLIssues";

    private XporterDocumentUtils() {
    }

    /**
     * Makes the rows of a JQL clause the current ones: earlier "JQLIssues..." keys are removed from
     * the fields and each row is flattened into keys such as "JQLIssues[0].Summary", numbered in the
     * rows' order.
     */
    public static void setClauseIssues(Map<String, Map<String, Object>> clauseIssues, Map<String, Object> fields) {
        if (clauseIssues == null || fields == null) {
            return;
        }
        List<String> oldKeys = fields.keySet().stream()
                .filter(key -> key.startsWith(JQL_ISSUES + "["))
                .collect(Collectors.toList());
        fields.keySet().removeAll(oldKeys);
        int index = 0;
        for (Map<String, Object> row : clauseIssues.values()) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                fields.put(JQL_ISSUES + "[" + index + "]." + entry.getKey(), entry.getValue());
            }
            index++;
        }
    }
}
