/*
 * Builds the render map for an issue's overall execution status. A helper loads per-status beans,
 * and those beans are joined into one summary text under parentField. Each requested field whose
 * name equals a status name also gets a percent entry and an optional count entry. The two
 * constructors differ only in whether a test run and an iteration count are handed to the helper;
 * getMapping reads the fields and mappingManagerService set up by the superclass.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.complex;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.OverallExecutionStatusHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.TestRun;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class OverallExecutionStatusMapper extends MultiFieldMapper implements FieldMapper {
    private static final String COUNT = "Count";

    /**
     * Key prefix for every entry; both constructors replace the "" initializer with their
     * argument.
     */
    private String parentField = "";

    private final TestRun testRun;
    private final int iterationsCount;

    /**
     * Used without a test run: the helper receives a null run and an iteration count of 0.
     */
    public OverallExecutionStatusMapper(Issue testCase, String parentField, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(testCase, fields, mappingManagerService);

        this.parentField = parentField;
        this.testRun = null;
        this.iterationsCount = 0;
    }

    public OverallExecutionStatusMapper(Issue testCase, TestRun testRun, String parentField, Set<MappingField> fields,
                                        int iterationsCount, MappingManagerService mappingManagerService) {
        super(testCase, fields, mappingManagerService);

        this.parentField = parentField;
        this.testRun = testRun;
        this.iterationsCount = iterationsCount;
    }

    @Override
    public Map<String, Object> getMapping() {
        final List<TestExecStatusBean> testExecStatusBeans = OverallExecutionStatusHelper.loadOverallExecStatusMapping(issue, mappingManagerService, testRun, iterationsCount);

        // A null or empty bean list yields an empty map, so not even the parentField summary key
        // is written.
        if (Objects.isNull(testExecStatusBeans) || testExecStatusBeans.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<String, Object> renderMap = new HashMap<>();
        // Summary text in helper order, e.g. beans PASS 60 and FAIL 40 give "PASS: 60%, FAIL:
        // 40%".
        final String parentFieldValue = testExecStatusBeans.stream()
                .map(testExecStatus -> testExecStatus.getName() + ": " + testExecStatus.getStatusPercent() + "%")
                .collect(Collectors.joining(", "));

        renderMap.put(parentField, parentFieldValue);

        // Only fields whose name matches a status name exactly (case-sensitive) produce entries.
        // With parentField "Status" and field "PASS" the key is "Status.PASS", holding the raw
        // percent rather than the text form. If several beans share that name, the last one
        // written wins.
        fields.forEach(f -> testExecStatusBeans.stream()
            .filter(testExecStatus -> testExecStatus.getName().equals(f.getFieldName()))
            .forEach(testExecStatus -> {
                renderMap.put(parentField + '.' + f.getFieldName(), testExecStatus.getStatusPercent());

                // The count entry is added only when the field has a child named exactly "Count",
                // giving a key such as "Status.PASS.Count".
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
