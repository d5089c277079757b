/*
 * Maps the defects attached to one test step. Each defect key is resolved to an issue through the
 * issue manager, and each issue is mapped with the shared fields via FieldMapperFactory. Each
 * per-issue map is passed, with its index and the total count, to handleFirstLastMappings under
 * the step's defects name. The resulting entries are merged into a single map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestStepEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DefectsMapper extends MultiFieldMapper implements FieldMapper {

    private final List<String> testStepDefects;

    public DefectsMapper(Set<MappingField> fields, MappingManagerService mappingManagerService, List<String> testStepDefects) {
        // No owning issue is given; every mapped issue comes from the key list.
        super(null, fields, mappingManagerService);
        // Copied, so later changes to the caller's list cannot shift the indexes used below.
        this.testStepDefects = new ArrayList<>(testStepDefects);
    }

    @Override
    public Map<String, Object> getMapping() {

        // Resolved in key order, so issues.get(i) belongs to testStepDefects.get(i).
        List<Issue> issues = testStepDefects.stream().map(key -> mappingManagerService.getIssueManager().getIssueObject(key))
                .collect(Collectors.toList());

        return IntStream.range(0, testStepDefects.size()).boxed()
                .flatMap(index -> {
                    Issue testStepDefect = issues.get(index);

                    Map<String, Object> mapping = FieldMapperFactory.getMapping(testStepDefect, fields, mappingManagerService);

                    return handleFirstLastMappings(TestStepEnum.DEFECTS.getName(), index, mapping, testStepDefects.size());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
