/*
 * Turns a set of requested fields for one issue into a single name-to-value map. Each field is
 * classified by getFieldType, fields of the same kind go as a group to that kind's mapper, and the
 * mappers' entries are flattened into one result. The parent mapping reaches only the Xray-field
 * and issue-field mappers.
 */
package com.soldara.raven.document.generator.mapping;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.customfields.CustomFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.simple.SimpleMapper;
import com.soldara.raven.document.generator.mapping.xraycustomfields.XrayCustomFieldMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FieldMapperFactory {

    public static Map<String, Object> getMapping(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        // With no parent context, an empty map is passed on.
        return getMapping(issue, fields, mappingManagerService, Collections.emptyMap());
    }

    public static Map<String, Object> getMapping(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService, Map<String, Object> parentMapping) {
        // Collectors.toMap rejects duplicates and nulls: two mappers returning the same key raise
        // IllegalStateException, and a null value raises NullPointerException.
        return fields.stream().collect(Collectors.groupingBy(field -> getFieldType(field, mappingManagerService), Collectors.toSet())).entrySet().stream()
                .flatMap(fieldSet -> {
                    Map<String, Object> fieldsMappings;
                    switch (fieldSet.getKey()) {
                        case XrayCustomField:
                            fieldsMappings = new XrayCustomFieldMapper(issue, fieldSet.getValue(), mappingManagerService).getMapping();
                            break;
                        case CustomField:
                            fieldsMappings = new CustomFieldMapper(issue, fieldSet.getValue(), mappingManagerService).getMapping();
                            break;
                        case XrayField:
                            fieldsMappings = new XrayFieldMapper(issue, fieldSet.getValue(), mappingManagerService, parentMapping).getMapping();
                            break;
                        case IssueField:
                            fieldsMappings = new IssueFieldMapper(issue, fieldSet.getValue(), mappingManagerService, parentMapping).getMapping();
                            break;
                        case SimpleField:
                            fieldsMappings = new SimpleMapper(issue, fieldSet.getValue(), mappingManagerService).getMapping();
                            break;
                        case Ignore:
                            // Every element of the unordered Ignore set is checked, so
                            // PrioritySequence is mapped wherever it appears; an issue
                            // with no priority gives -1.
                            if (fieldSet.getValue().stream().anyMatch(f -> "PrioritySequence".equals(f.getFieldName()))) {
                                Long sequence = issue.getPriority() != null ? issue.getPriority().getSequence().longValue() : -1L;
                                fieldsMappings = new HashMap<>();
                                fieldsMappings.put("PrioritySequence", sequence);
                            } else {
                                fieldsMappings = Collections.emptyMap();
                            }
                            break;
                        default:
                            fieldsMappings = Collections.emptyMap();
                            break;
                    }
                    // Each branch yields a map whose entries are streamed, so all groups merge
                    // into the single result.
                    return fieldsMappings.entrySet().stream();
                }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Checks run in a fixed order and the first match wins, so a name that is both an Xray custom
     * field and an issue field is classed as XrayCustomField.
     */
    private static FieldType getFieldType(MappingField field, MappingManagerService mappingManagerService) {
        String name = field.getFieldName();
        // The index suffix is cut off for the Xray-field and issue-field checks, so "Summary[1]"
        // is tested as "Summary".
        if (name.contains("[")) {
            name = name.split("\\[")[0];
        }
        if (XrayFieldEnum.isXrayCustomField(field.getProcessingFieldName(), mappingManagerService)) {
            return FieldType.XrayCustomField;
        }
        boolean hasIndex = StringUtils.endsWith(field.getFieldName(), "]");
        // The pattern needs the whole name to end in a bracketed run of digits: "Cf[10]" gives
        // "Cf" and 10, while "Cf[x]" does not match.
        Matcher m = Pattern.compile("(.+)\\[(\\d+)]").matcher(field.getFieldName());
        if (m.matches()) {
            String fieldId = m.group(1);
            long issueId = Long.parseLong(m.group(2));
            mappingManagerService.getCustomFieldService().getCustomFieldByNameAndID(fieldId, issueId);
        }
        // An indexed custom field counts here only as a leaf, so a field with children falls
        // through to the later checks.
        if (!field.hasChildren() && hasIndex && m.matches() && mappingManagerService.getCustomFieldService().isCustomField(m.group(1), Long.parseLong(m.group(2)))) {
            return FieldType.CustomField;
        }
        if (XrayFieldEnum.isXrayField(name)) {
            return FieldType.XrayField;
        }
        if (IssueFieldEnum.isIssueField(name)) {
            return FieldType.IssueField;
        }
        // Simple fields are tested before the unindexed custom-field lookup, so a name that both
        // services accept is classed as SimpleField.
        if (mappingManagerService.getSimpleFieldService().isSimpleField(field)) {
            return FieldType.SimpleField;
        }
        if (mappingManagerService.getCustomFieldService().isCustomField(field.getFieldName())) {
            return FieldType.CustomField;
        }
        // Anything unrecognised becomes Ignore, and getMapping still checks that group for
        // PrioritySequence.
        return FieldType.Ignore;
    }

}
