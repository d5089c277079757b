/*
 * Maps the defects recorded on a test run entry the same way as step defects. Keys from the entry
 * are resolved to issues through the issue manager, and each issue's fields are mapped via
 * FieldMapperFactory. Every map is handed, with its position and the total, to
 * handleFirstLastMappings under the execution defects name before all entries are merged.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestRunEnum;
import com.soldara.raven.export.beans.TestRunEntryBean;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ExecutionDefectsMapper extends MultiFieldMapper implements FieldMapper {

    private final TestRunEntryBean testRunEntryBean;

    public ExecutionDefectsMapper(Issue issue, TestRunEntryBean testRunEntryBean, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
        this.testRunEntryBean = testRunEntryBean;
    }

    @Override
    public Map<String, Object> getMapping() {

        // Resolved once per call in key order; an entry with no defect keys gives an empty map.
        List<Issue> issues = testRunEntryBean.getExecutionDefectKeys().stream().map(key -> mappingManagerService.getIssueManager().getIssueObject(key))
                .collect(Collectors.toList());

        return IntStream.range(0, issues.size()).boxed()
                .flatMap(index -> {
                    Issue testRunDefect = issues.get(index);

                    Map<String, Object> mapping = FieldMapperFactory.getMapping(testRunDefect, fields, mappingManagerService);

                    // The total is the issue count, which equals the key count because the stream
                    // keeps one list element per key.
                    return handleFirstLastMappings(TestRunEnum.EXECUTION_DEFECTS.getName(), index, mapping, issues.size());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
