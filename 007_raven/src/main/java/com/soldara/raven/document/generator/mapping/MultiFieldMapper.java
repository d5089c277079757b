/*
 * Maps fields across a list of issues, naming each value by its list position and, when asked, by
 * First or Last. processFields walks the issues by index. For each issue, fields outside the
 * ignored set go through FieldMapperFactory, each ignored field goes to the caller's activator,
 * and both results are renamed by the two handleFirstLastMappings overloads. The fields set given
 * at construction is also what the second overload checks to decide which keys get which forms.
 */
package com.soldara.raven.document.generator.mapping;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class MultiFieldMapper extends BaseMapper {

    protected final Set<MappingField> fields;

    public MultiFieldMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, mappingManagerService);
        this.fields = fields;
    }

    protected Stream<Map.Entry<String, Object>> processFields(List<Issue> issues, Set<MappingField> ignoredFiles, String keyPrefix, BiFunction<Issue, MappingField, Map<String, Object>> activator) {
        return processFields(issues, ignoredFiles, keyPrefix, activator, Collections.emptyMap());
    }

    protected Stream<Map.Entry<String, Object>> processFields(List<Issue> issues, Set<MappingField> ignoredFiles, String keyPrefix, BiFunction<Issue, MappingField, Map<String, Object>> activator, Map<String, Object> parentMapping) {
        // An empty issue list yields an empty stream; the index i is kept so that the first and
        // last items can be told apart.
        return IntStream.range(0, issues.size()).boxed().flatMap(i -> {
                    Issue parentIssue = issues.get(i);
                    // Non-ignored fields are mapped for each issue with the parent mapping, while
                    // ignored ones bypass the factory entirely.
                    return Stream.concat(
                            handleFirstLastMappings(keyPrefix, i, FieldMapperFactory.getMapping(parentIssue, this.fields.stream().filter(field -> !ignoredFiles.contains(field)).collect(Collectors.toSet()), this.mappingManagerService, parentMapping), issues.size()),
                            ignoredFiles.stream().flatMap(mappingField -> handleFirstLastMappings(keyPrefix, i, mappingField, activator.apply(parentIssue, mappingField), issues.size())));
                }
        );
    }

    /**
     * The flags come from the single parentField, and with none set the mapping is dropped
     * entirely. In a one-issue list i is both 0 and size-1, so a field with both flags gets both a
     * First and a Last copy.
     */
    protected Stream<? extends Map.Entry<String, Object>> handleFirstLastMappings(String fieldName, Integer i, MappingField parentField, Map<String, Object> mapping, int mappingFieldsSize) {
        Stream<? extends Map.Entry<String, Object>> finalStream = Stream.empty();
        if (parentField.isIteration()) {
            finalStream = mapping.entrySet().stream().map(entry -> new AbstractMap.SimpleEntry<>(MappingHelper.getFormatedIteration(fieldName, i, entry.getKey()), entry.getValue()));
        }
        if (i == 0 && parentField.hasFirst()) {
            finalStream = Stream.concat(finalStream, mapping.entrySet().stream().map(entry -> new AbstractMap.SimpleEntry<>(MappingHelper.getFormatedIteration(fieldName, "First", entry.getKey()), entry.getValue())));
        }
        if (i == mappingFieldsSize - 1 && parentField.hasLast()) {
            finalStream = Stream.concat(finalStream, mapping.entrySet().stream().map(entry -> new AbstractMap.SimpleEntry<>(MappingHelper.getFormatedIteration(fieldName, "Last", entry.getKey()), entry.getValue())));
        }
        return finalStream;
    }

    /**
     * An entry is kept for a form only if some field whose processing name prefixes its key
     * carries that flag. For example, key "Links.Key" with field "Links" marked hasFirst appears
     * under the First name when i is 0.
     */
    protected Stream<? extends Map.Entry<String, Object>> handleFirstLastMappings(String processingFieldName, Integer i, Map<String, Object> mapping, int mappingFieldsSize) {
        // toMap here throws IllegalStateException if two entries format to the same key.
        Stream<? extends Map.Entry<String, Object>> finalStream = mapping.entrySet().stream()
                .filter(entry -> this.fields.stream().filter(mappingField -> entry.getKey().startsWith(mappingField.getProcessingFieldName()))
                        .anyMatch(MappingField::isIteration))
                .collect(Collectors.toMap(entry -> MappingHelper.getFormatedIteration(processingFieldName, i, entry.getKey()), Map.Entry::getValue)).entrySet().stream();
        if (i == 0) {
            finalStream = Stream.concat(finalStream, mapping.entrySet().stream()
                    .filter(entry -> this.fields.stream().filter(mappingField -> entry.getKey().startsWith(mappingField.getProcessingFieldName()))
                            .anyMatch(MappingField::hasFirst))
                    .collect(Collectors.toMap(entry -> MappingHelper.getFormatedIteration(processingFieldName, "First", entry.getKey()), Map.Entry::getValue)).entrySet().stream());
        }
        if (i == mappingFieldsSize - 1) {
            finalStream = Stream.concat(finalStream, mapping.entrySet().stream()
                    .filter(entry -> this.fields.stream().filter(mappingField -> entry.getKey().startsWith(mappingField.getProcessingFieldName()))
                            .anyMatch(MappingField::hasLast))
                    .collect(Collectors.toMap(entry -> MappingHelper.getFormatedIteration(processingFieldName, "Last", entry.getKey()), Map.Entry::getValue)).entrySet().stream());
        }
        return finalStream;
    }
}
