/*
 * Turns an issue's priority into a single-entry map for document generation. The text that follows
 * "Priority" in the mapping field's name picks which attribute is read. getMapping splits that
 * name, looks the suffix up in PriorityEnum and hands off to one private builder; with no suffix
 * it falls back to the plain priority name. Each of these builders uses its own fixed key rather
 * than the field name, and puts an empty string when the issue has no priority.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.PriorityEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PriorityMapper extends SimpleFieldMapper implements FieldMapper {
    public PriorityMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Splitting on "Priority" isolates the suffix: "PriorityDescription" gives ["",
        // "Description"], while the bare name "Priority" gives an empty array because Java drops
        // trailing empty strings, so only names with text after the prefix take the enum path.
        final String[] split = field.getFieldName().split("Priority");

        if (split.length > 1) {
            // A suffix PriorityEnum does not recognise, or an enum value without a case here,
            // yields an empty map instead of the plain name.
            return PriorityEnum.getByName(split[1]).map(priorityEnum -> {
                switch (priorityEnum) {
                    case TRANSLATED:
                        return this.getPriorityNameTranslated();
                    case DESCRIPTION:
                        return this.getPriorityDescription();
                    case DESCRIPTION_TRANSLATED:
                        return this.getPriorityDescriptionTranslated();
                    default:
                        return new HashMap<String, Object>();
                }
            }).orElse(new HashMap<String, Object>());
        }

        return this.getPriorityName();
    }

    /**
     * Builds the default mapping under the fixed key "Priority"; a missing priority becomes an
     * empty string, never null.
     */
    private Map<String, Object> getPriorityName() {
        final Map<String, Object> map = new HashMap<>();
        map.put(
                "Priority",
                Optional.ofNullable(issue.getPriority())
                        .map(IssueConstant::getName)
                        .orElse(""));
        return map;
    }

    private Map<String, Object> getPriorityNameTranslated() {
        final Map<String, Object> map = new HashMap<>();
        map.put(
                "PriorityTranslated",
                Optional.ofNullable(issue.getPriority())
                        .map(IssueConstant::getNameTranslation)
                        .orElse(""));
        return map;
    }

    private Map<String, Object> getPriorityDescription() {
        final Map<String, Object> map = new HashMap<>();
        map.put(
                "PriorityDescription",
                Optional.ofNullable(issue.getPriority())
                        .map(IssueConstant::getDescription)
                        .orElse(""));
        return map;
    }

    private Map<String, Object> getPriorityDescriptionTranslated() {
        final Map<String, Object> map = new HashMap<>();
        map.put(
                "PriorityDescriptionTranslated",
                Optional.ofNullable(issue.getPriority())
                        .map(IssueConstant::getDescTranslation)
                        .orElse(""));
        return map;
    }

    private void addPrioritySequence(final Map<String, Object> map) {
        map.put(
                "PrioritySequence",
                Optional.ofNullable(issue.getPriority())
                        .map(IssueConstant::getSequence)
                        .orElse(null));
    }
}
