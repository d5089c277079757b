/*
 * Turns flat dotted template field paths into a tree of MappingField objects. The public method
 * wraps each path in a DepthField and calls the private recursive overload. That overload splits
 * every path at its first dot, groups the remainders under their leading segment and recurses on
 * each group. A leading segment such as Links[First], Links[Last] or Links[2] is rewritten to
 * Links[n], with the first, last or iteration flag set on the child. Custom field lookups decide
 * whether a dot means nesting, and results of one level are merged by equality so repeated paths
 * collapse into one node.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.document.generator.mapping.DepthField;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.customfields.CustomFieldService;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@RavenComponent
public class TemplateHelperImpl implements TemplateHelper {

    private final CustomFieldService customFieldService;
    private final MappingManagerService mappingManagerService;

    public TemplateHelperImpl(CustomFieldService customFieldService, MappingManagerService mappingManagerService) {
        this.customFieldService = customFieldService;
        this.mappingManagerService = mappingManagerService;
    }

    @Override
    public Set<MappingField> normalizeFields(List<String> fields) {

        Set<DepthField> depthFields = fields.stream().map(DepthField::new).collect(Collectors.toSet());
        return normalizeFields(depthFields, false, null);
    }

    /**
     * Uses the provided set of depth fields and "normalizes" it, by merging common fields together, creating a
     * structured and ordered hierarchy of depth fields.
     *
     * @param depthFields the set of fields, representing a new hierarchy depth level
     * @param nested a {@code boolean} value, representing whether the current iteration level is a nested field
     * @param depthField the current nesting field (if the current iteration level is a nested field)
     * @return the set of organized fields
     */
    private Set<MappingField> normalizeFields(Set<DepthField> depthFields, boolean nested, DepthField depthField) {

        Set<MappingField> fields = new HashSet<>();
        Map<DepthField, Set<DepthField>> nestedFields = new HashMap<>();

        depthFields.forEach(column -> {

            String field = column.getField();
            final int index = field.indexOf('.');

            // substringBeforeLast returns the whole string when there is no '[', so a path without
            // brackets is checked in full: Links[2].Key checks Links, while Status.Name checks
            // Status.Name.
            String issueNestingField = StringUtils.substringBeforeLast(field, "[");

            // Nested when there is a '.' and the prefix is either an issue field that is also a custom field, or not a custom field.
            if (index > -1 && (IssueFieldEnum.isIssueField(issueNestingField) && customFieldService.isCustomField(issueNestingField) || !customFieldService.isCustomField(issueNestingField))) {

                String fieldNestingLevel = field.substring(0, index);
                String fieldNextNestingLevels = field.substring(index + 1);
                boolean issuesFirst = false;
                boolean issuesLast = false;
                boolean issuesIterator = false;

                // In Links[First], group 1 is First and sets issuesFirst; Last sets issuesLast,
                // and any other text, such as 2 or n, sets issuesIterator.
                Matcher nestingLevelMatcher = Pattern.compile("\\[(.+)]").matcher(fieldNestingLevel);

                if (nestingLevelMatcher.find()) {

                    String state = nestingLevelMatcher.group(1);
                    issuesFirst = "First".equals(state);
                    issuesLast = "Last".equals(state);
                    issuesIterator = !issuesFirst && !issuesLast;

                    fieldNestingLevel = nestingLevelMatcher.replaceAll("[n]");
                }

                // The column is cut to its normalized first segment so that equal prefixes map to
                // the same nestedFields key.
                column.setField(fieldNestingLevel);

                // The first occurrence of a prefix gets an empty child set; later occurrences are
                // merged into the existing equal key.
                if (!nestedFields.containsKey(column)) {
                    nestedFields.put(column, new HashSet<>());
                } else {
                    nestedFields.keySet().stream()
                            .filter(candidate -> candidate.equals(column))
                            .forEach(colField -> colField.merge(column));
                }

                DepthField nestedField = new DepthField(fieldNextNestingLevels, issuesFirst, issuesLast, issuesIterator);
                Set<DepthField> current = nestedFields.get(column);

                // A child whose remaining path is already present is merged instead of added, so
                // Links[First].Key and Links[Last].Key end up as one Key child under Links[n].
                current.stream().filter(col -> col.getField().equals(nestedField.getField()))
                        .findFirst()
                        .map(col -> col.merge(nestedField))
                        .orElseGet(() -> current.add(nestedField));
            } else {
                // A plain field is kept only if no nested group with an equal key exists yet at
                // this level.
                if (!nestedFields.containsKey(column))
                    fields.add(new MappingField(field, column.hasFirst(), column.hasLast(), column.isIteration()));
            }
        });


        nestedFields.forEach((BiConsumer<DepthField, Set<DepthField>>) (fieldName, value) -> {
            // Each group is normalized one level deeper, and its single wrapped node is merged
            // into an equal existing field or added.
            normalizeFields(value, true, fieldName)
                    .forEach(column ->
                            fields.stream().filter(col -> col.equals(column))
                                    .findFirst()
                                    .map(col -> col.merge(column))
                                    .orElseGet(() -> fields.add(column)));
        });

        if (!nested) {
            return fields;
        } else {
            // A nested level returns exactly one node: the parent segment with its own flags,
            // holding this level's fields as children.
            return Collections.singleton(new MappingField(depthField.getField(), fields, depthField.hasFirst(), depthField.hasLast(), depthField.isIteration()));
        }
    }
}
