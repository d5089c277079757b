package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link TestStepsCountMapper} is a {@link FieldMapper} that writes the number of steps of a
 * Test, of the given version when one is set.
 */
public class TestStepsCountMapper extends SimpleFieldMapper implements FieldMapper {

    private final TestVersionBean testVersion;

    /**
     * A null test version selects the current steps of the Test.
     */
    public TestStepsCountMapper(Issue issue, TestVersionBean testVersion, MappingField field,
            MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
        this.testVersion = testVersion;
    }

    @Override
    public Map<String, Object> getMapping() {
        // With a version, the steps of that version are counted, otherwise the current steps. No
        // step values counts as 0.
        int count = (testVersion != null
                ? mappingManagerService.getRavenFieldService().getStepValuesOfIssue(issue, Integer.valueOf(testVersion.getId()))
                : mappingManagerService.getRavenFieldService().getCurrentStepValues(issue))
                .mapToOptional()
                .map(TestStepFieldValuesBean::getFieldValuesBeans)
                .map(steps -> steps.size())
                .orElse(0);
        Map<String, Object> mapping = new HashMap<>();
        // Stored under the standard key as well whenever the field carries another name.
        if (!field.getFieldName().equals(XrayFieldEnum.TEST_STEPS_COUNT.getName())) {
            mapping.put(XrayFieldEnum.TEST_STEPS_COUNT.getName(), count);
        }
        // The field's own name is always written. When it equals the standard name, this is the
        // only key.
        mapping.put(field.getFieldName(), count);
        return mapping;
    }
}
