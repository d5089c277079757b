/*
 * Turns the custom fields a template asks for into values for one issue. Each requested name is
 * resolved through the mapping manager's custom field service, by name alone or, when written as
 * Name[id], by name and id. The field's value on that issue is then converted by its runtime type:
 * dates, users and groups go to the picker mappers, and collections are joined into text. The
 * per-field maps are merged into one map, keyed by field name or by the keys the picker mappers
 * return.
 */
package com.soldara.raven.document.generator.mapping.customfields;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.GroupPickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.util.dataset.ParamConverterUtil;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Works on the issue, requested fields and mapping manager service held by the parent mapper, and
 * reads field values afresh on each getMapping call.
 */
public class CustomFieldMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Compared, ignoring case, with each resolved field's type key; matching fields bypass the
     * type-based conversions and are passed as text to ParamConverterUtil.
     */
    private static final String CONST_CONDITONS_CF_KEY = "com.soldara.plugins.xray:precondition-editor-custom-field";

    public CustomFieldMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // The final toMap throws IllegalStateException if two requested fields yield the same key,
        // for example the same field requested twice under different spellings that normalize
        // alike in a picker mapper.
        return fields.stream()
                .map(MappingField::getFieldName)
                .flatMap(fieldName -> {
                    // A name ending in a bracketed number, such as Severity[10200], splits into
                    // name Severity and id 10200; the greedy first group makes A[1][2] give name
                    // A[1] and id 2. A digit run beyond the long range makes parseLong throw
                    // NumberFormatException.
                    Matcher m = Pattern.compile("(.+)\\[(\\d+)]").matcher(fieldName);
                    Optional<CustomField> customFieldByNameAndID =
                            m.matches() ?
                            mappingManagerService.getCustomFieldService().getCustomFieldByNameAndID(m.group(1), Long.parseLong(m.group(2))) :
                            mappingManagerService.getCustomFieldService().getCustomFieldByName(fieldName);
                    // A null value from getValue empties the Optional, so an unset field, like an
                    // unresolved one, adds no entry at all.
                    return customFieldByNameAndID.map(customField -> customField.getValue(issue))
                            .<Map<String, Object>>map(value -> {
                                // Checked before any value type, so fields of this type never
                                // reach the date, picker or collection branches.
                                if(CONST_CONDITONS_CF_KEY.equalsIgnoreCase(customFieldByNameAndID.get().getCustomFieldType().getKey())) {
                                    return Collections.singletonMap(fieldName, ParamConverterUtil.convertParamValuesToRest(value.toString(), Collections.emptyList()));
                                } else if (value instanceof Timestamp) {
                                    return new DatePickerMapper(fieldName, (Timestamp) value, mappingManagerService).getMapping();
                                } else if (value instanceof ApplicationUser) {
                                    return new UserPickerMapper((ApplicationUser) value, fieldName, mappingManagerService).getMapping();
                                } else if (value instanceof Group) {
                                    return new GroupPickerMapper((Group) value, fieldName).getMapping();
                                } else if (value instanceof List && !((List<?>) value).isEmpty()) {
                                    List<?> values = (List<?>) value;
                                    if (values.get(0) instanceof Group) {
                                        return values.stream()
                                                .map(object -> (Group) object)
                                                .flatMap(group -> new GroupPickerMapper(group, fieldName).getMapping().entrySet().stream())
                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a + ", " + b));
                                    } else if (values.get(0) instanceof ApplicationUser) {
                                        return values.stream()
                                                .map(object -> (ApplicationUser) object)
                                                .flatMap(user -> new UserPickerMapper(user, fieldName, mappingManagerService).getMapping().entrySet().stream())
                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a + ", " + b));
                                    }
                                    // Lists of any other element type become each element's
                                    // toString joined with ", ".
                                    return Collections.singletonMap(fieldName, values.stream()
                                            .map(Object::toString)
                                            .collect(Collectors.joining(", ")));
                                } else if (value instanceof Set && !((Set<?>) value).isEmpty() && ((Set<?>) value).stream().findFirst().get() instanceof Label) {
                                    return Collections.singletonMap(fieldName, ((Set<?>) value).stream()
                                            .map(object -> (Label) object)
                                            .map(Label::getLabel)
                                            .collect(Collectors.joining(", ")));
                                } else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                                    return Collections.singletonMap(fieldName,
                                            ((Map<?, ?>) value).values()
                                                    .stream()
                                                    .map(Object::toString)
                                                    .collect(Collectors.joining(" - ")));
                                } else if (Number.class.isAssignableFrom(value.getClass())) {
                                    return Collections.singletonMap(fieldName, value);
                                } else {
                                    return Collections.singletonMap(fieldName, value.toString());
                                }
                            })
                            .orElse(Collections.emptyMap())
                            .entrySet()
                            .stream();
                }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
