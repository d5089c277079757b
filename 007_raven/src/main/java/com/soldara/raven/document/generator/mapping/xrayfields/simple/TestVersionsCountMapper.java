package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link TestVersionsCountMapper} is a {@link FieldMapper} that writes the number of versions
 * of a Test.
 */
public class TestVersionsCountMapper extends SimpleFieldMapper implements FieldMapper {

    public TestVersionsCountMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Counts every version the service returns for the Test.
        int count = mappingManagerService.getTestVersionService().getVersionsForIssue(issue).size();
        Map<String, Object> mapping = new HashMap<>();
        // Also stored under the standard key when the field carries another name, so both keys
        // give the same number.
        if (!field.getFieldName().equals(XrayFieldEnum.TEST_VERSIONS_COUNT.getName())) {
            mapping.put(XrayFieldEnum.TEST_VERSIONS_COUNT.getName(), count);
        }
        mapping.put(field.getFieldName(), count);
        return mapping;
    }
}
