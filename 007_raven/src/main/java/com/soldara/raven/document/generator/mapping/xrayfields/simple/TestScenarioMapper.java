/*
 * Fills the Scenario and Scenario Type document fields of an issue, choosing by the mapped field's
 * name. Scenario is the string value of the issue's custom field whose type is the one registered
 * under the TEST_STEPS key. Scenario Type is the value the scenario type manager resolves for the
 * issue. Any other field name gives an empty map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;

/**
 * The {@link TestScenarioMapper} is a class to process the "Scenario" and "Scenario Type" document fields.
 */
public class TestScenarioMapper extends SimpleFieldMapper implements FieldMapper {

    public TestScenarioMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        switch (field.getFieldName()) {
            case "Scenario":
                return getScenario();
            case "Scenario Type":
                // The resolved value is stored as returned, under the field's name.
                return Collections.singletonMap(field.getFieldName(), mappingManagerService.getScenarioTypeManager().resolveIssueType(issue));
            default:
                return Collections.emptyMap();
        }
    }

    /**
     * Retrieves the test scenario custom field.
     * @return test scenario.
     */
    private Map<String, Object> getScenario() {
        // Check if custom field type exists
        CustomFieldType customFieldType = mappingManagerService.getCustomFieldManager().getCustomFieldType(CustomFieldKey.TEST_STEPS.getId());
        // If no such type is registered, the field is still emitted with an empty string, so the
        // document gets a blank value instead of a missing key.
        if (customFieldType == null) {
            return Collections.singletonMap(field.getFieldName(), "");
        }

        // Field types are compared by reference, and the first custom field on the issue with that
        // type is used. A missing field or a null value gives an empty string.
        String customFieldValue = mappingManagerService.getCustomFieldManager().getCustomFieldObjects(issue).stream()
                .filter(field -> field.getCustomFieldType() == customFieldType)
                .findFirst()
                .map(issue::getCustomFieldValue)
                .map(Object::toString)
                .orElse("");
        return Collections.singletonMap(field.getFieldName(), customFieldValue);
    }
}
