/*
 * Maps the selected fields of a Test's first Pre-Condition issue, with every key prefixed by the
 * PRECONDITION name and a dot. getMapping builds the Test bean, resolves the first Pre-Condition
 * to its issue, and splits the selected fields in two. Fields named by PreConditionSimpleEnum are
 * resolved here through getField. Every other field is handed to FieldMapperFactory as a plain
 * field of the Pre-Condition issue. The two results are prefixed the same way and merged, and the
 * factory's values win when a key appears in both.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.enums.PreConditionSimpleEnum;
import com.soldara.raven.rest.api.v1.test.beans.TestBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Handles generation of a pre-condition in the Test Plan or Test
 * for the {@link com.soldara.raven.document.generator.mapping.FieldMapper} that handles simple pre-condition fields.
 */
public class PreConditionSimpleMapper extends MultiFieldMapper implements FieldMapper {
    
    public PreConditionSimpleMapper(final Issue issue, final Set<MappingField> selectedFields, final MappingManagerService mappingManagerService) {
        super(issue, selectedFields, mappingManagerService);
    }
    
    /**
     * Retrieves the mappings for the selected fields of the Test's first Pre-Condition.
     * @return the mapping for the Pre-Condition fields.
     */
    @Override
    public Map<String, Object> getMapping() {
        // Only index 0 of the Test's Pre-Condition list is used, so any further Pre-Conditions do
        // not appear in the document.
        TestBean test = mappingManagerService.getTestBeanFactory().getTestBean(issue);
        if (!test.getPrecondition().isEmpty()) {
            // Resolves the first Pre-Condition's key to the Jira issue whose fields are read
            // below.
            MutableIssue preconditionIssue = mappingManagerService.getIssueManager().getIssueByCurrentKey(test.getPrecondition().get(0).getPreconditionKey());
            // These are the fields that need Pre-Condition specific lookups; they are resolved by
            // getField, and the factory call below receives only the rest.
            Set<MappingField> filteredHereFields = fields.stream()
                                                    .filter(field -> PreConditionSimpleEnum.getByName(field.getSimpleInnerFieldName()).isPresent())
                                                        .collect(Collectors.toSet());
            // Each remaining field is rebuilt as a new MappingField from its inner name alone, so
            // the factory maps it as an ordinary field of the Pre-Condition issue. Every key in
            // the factory's result then gets the PRECONDITION name and a dot put in front of it.
            Map<String, Object> preConditionIssueCommonFields =
                    FieldMapperFactory.getMapping(preconditionIssue,
                                                  fields.stream()
                                                        .filter(field -> !filteredHereFields.contains(field))
                                                        .map(field -> new MappingField(field.getSimpleInnerFieldName()))
                                                        .collect(Collectors.toSet()),
                                                  mappingManagerService)
                                              .entrySet()
                                              .stream()
                                              .collect(Collectors.toMap(entry -> XrayFieldEnum.PRECONDITION.getName() + '.' + entry.getKey(),
                                                                        Map.Entry::getValue));
            // getField returns at most one entry per field, keyed by the field's processing name,
            // and that key is prefixed like the common fields; Collectors.toMap throws
            // IllegalStateException if two entries end up with the same key.
            Map<String, Object> preConditionSimpleFields = filteredHereFields.stream()
                                                                   .flatMap(field -> getField(preconditionIssue, field).entrySet().stream())
                                                                   .collect(Collectors.toMap(entry -> XrayFieldEnum.PRECONDITION.getName() + '.' + entry.getKey(),
                                                                                             Map.Entry::getValue));
            // Common fields are added last, so on a key clash they overwrite the simple-field
            // value.
            preConditionSimpleFields.putAll(preConditionIssueCommonFields);
            return preConditionSimpleFields;
        }
        
        // With no Pre-Condition the result is a new, mutable empty map and not null.
        return new HashMap<>();
    }
    
    /**
     * Retrieves the field for the given {@link MappingField}.
     *
     * @param preConditionIssue the Pre-Condition issue we want to retrieve the field from
     * @param mappingField      the field we want to retrieve
     * @return A map with the field name as key and the mapping as value.
     */
    protected Map<String, Object> getField(final Issue preConditionIssue, final MappingField mappingField) {
        // Removes everything up to and including the first dot of the processing name. For
        // example, a.b becomes b and a.b.c becomes b.c. With no dot, indexOf returns -1 and the
        // whole name is kept.
        String fieldName = mappingField.getProcessingFieldName().substring(mappingField.getProcessingFieldName().indexOf('.') + 1);
        
        // A name that no enum constant matches leads to an empty stream, and so to an empty map.
        return PreConditionSimpleEnum.getByName(fieldName)
                                     .<Stream<Map.Entry<String, Object>>>map(pcse -> {
                                         Object value;
                                         
                                         switch (pcse) {
                                             case PRE_CONDITION:
                                                 // Reads the custom field of the same name from the
                                                 // Pre-Condition issue and renders it with toString.
                                                 // A missing field, or a null value, becomes the
                                                 // empty string, because Optional.map turns a null
                                                 // result into an empty Optional.
                                                 value = mappingManagerService.getCustomFieldService().getCustomFieldByName(fieldName)
                                                                              .map(customField -> customField.getValue(preConditionIssue))
                                                                              .map(Objects::toString)
                                                                              .orElse("");
                                                 break;
                                             case CONDITIONS:
                                                 // The provider's value is used as returned, with an
                                                 // empty string substituted for null.
                                                 value = Optional.ofNullable(mappingManagerService.getRavenCustomFieldValueProvider()
                                                                                                  .getPreconditionConditions(preConditionIssue))
                                                                 .orElse("");
                                                 break;
                                             default:
                                                 // Any other enum constant adds no entry.
                                                 return Stream.empty();
                                         }
     
                                         // The entry is keyed by the full processing name, not the
                                         // stripped one, and getMapping then adds its prefix on
                                         // top.
                                         return Collections.singletonMap(mappingField.getProcessingFieldName(), value).entrySet().stream();
                                     })
                                     .orElse(Stream.empty())
                                     .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
