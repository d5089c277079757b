/*
 * Counts the Test Executions of a Test Plan issue, fetched by the issue's key through the
 * integration service, and returns that number under the TEST_EXECUTIONS_COUNT name.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The selected fields are handed to the parent but are not read by getMapping, so the result has
 * this one key whichever fields were chosen.
 */
public class TestExecutionCountMapper extends MultiFieldMapper implements FieldMapper {

    public TestExecutionCountMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> result = new HashMap<>();
        // The count is the size of the returned list, so a Plan with no executions gives 0.
        result.put(XrayFieldEnum.TEST_EXECUTIONS_COUNT.getName(), mappingManagerService.getXporterIntegrationService()
                .getTestPlanTestExecutions(issue.getKey())
                .size());
        return  result;
    }
}
