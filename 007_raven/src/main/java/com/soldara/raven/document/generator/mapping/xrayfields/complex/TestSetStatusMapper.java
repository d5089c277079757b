/*
 * Produces the same summary, percent and count entries as the overall execution status mapping.
 * Its data, however, is the test set status bar fetched for the issue from the test run export
 * service. Each requested field whose name equals a status name gets its own keys under
 * parentField.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.complex;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TestSetStatusMapper extends MultiFieldMapper implements FieldMapper {
    private static final String COUNT = "Count";

    private String parentField = "";

    public TestSetStatusMapper(Issue issue, String parentField, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
        this.parentField = parentField;
    }

    @Override
    public Map<String, Object> getMapping() {

        final ExecStatusBarBean testSetStatus = mappingManagerService.getTestRunExportService().getTestSetStatus(issue);

        // A null bar, a null status list or an empty one all yield an empty map, so no summary key
        // is written.
        if (testSetStatus == null || testSetStatus.getStatuses() == null || testSetStatus.getStatuses().isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, Object> renderMap = new HashMap<>();
        final String parentFieldValue = testSetStatus.getStatuses().stream()
                .map(testExecStatus -> testExecStatus.getName() + ": " + testExecStatus.getStatusPercent() + "%")
                .collect(Collectors.joining(", "));

        renderMap.put(parentField, parentFieldValue);

        // Name matching is exact and case-sensitive; requested fields with no matching status add
        // nothing.
        fields.forEach(f -> testSetStatus.getStatuses().stream()
                .filter(testExecStatus -> testExecStatus.getName().equals(f.getFieldName()))
                .forEach(testExecStatus -> {
                    renderMap.put(parentField + '.' + f.getFieldName(), testExecStatus.getStatusPercent());

                    // A child named exactly "Count" adds a parentField.name.Count entry holding
                    // the status count next to the percent.
                    boolean hasCount = f.getChildren().stream()
                            .map(MappingField::getFieldName)
                            .anyMatch(COUNT::equals);
                    if (hasCount) {
                        renderMap.put(parentField + '.' + f.getFieldName() + '.' + COUNT, testExecStatus.getStatusCount());
                    }
                }));

        return renderMap;
    }
}
