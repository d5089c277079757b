/*
 * Maps one property of the issue's parent under the field's name, chosen by the text after
 * "ParentIssue": the key, the id or the description. The result is an empty map when the issue has
 * no parent, when the suffix matches no enum value, or when the enum value has no case.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.ParentIssueEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * This @link{SimpleFieldMapper} maps Jira ParentIssue field.
 *
 */
public class ParentIssueMapper extends SimpleFieldMapper implements FieldMapper {
    public ParentIssueMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // For example, "ParentIssueKey" gives "Key", which is passed to ParentIssueEnum.getByName.
        final String originalFieldName = StringUtils.substringAfter(field.getFieldName(), "ParentIssue");
        // A null parent object gives the empty map from orElse without any enum lookup.
        return Optional.ofNullable(issue.getParentObject())
                .flatMap(parent -> ParentIssueEnum.getByName(originalFieldName)
                        .map(parentEnum -> {
                            // Declared as Object because the id is a Long while the key and
                            // description are strings.
                            Object value;
                            switch (parentEnum) {
                                case KEY:
                                    value = parent.getKey();
                                    break;
                                case ID:
                                    value = parent.getId();
                                    break;
                                case DESCRIPTION:
                                    value = parent.getDescription();
                                    break;
                                default:
                                    // Returning an empty map from the lambda makes the Optional
                                    // non-empty, so orElse is not used and the caller receives
                                    // this empty map.
                                    return Collections.<String, Object>emptyMap();
                            }
                            return Collections.<String, Object>singletonMap(field.getFieldName(), value);
                        })).orElse(Collections.emptyMap());
    }
}
