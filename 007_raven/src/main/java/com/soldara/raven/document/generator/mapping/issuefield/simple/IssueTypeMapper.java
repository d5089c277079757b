/*
 * Maps one property of the issue's type under the field's name, chosen by the text after
 * "IssueType": the name, translated name, description or translated description. The result is an
 * empty map when the issue has no type, when the suffix matches no enum value, or when the enum
 * value has no case.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.IssueTypeEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * This @link{SimpleFieldMapper} maps Jira IssueType field.
 *
 */
public class IssueTypeMapper  extends  SimpleFieldMapper implements FieldMapper {

    public IssueTypeMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Takes the text after the first "IssueType", so "IssueTypeNameTranslated" gives
        // "NameTranslated" for the enum lookup.
        final String originalFieldName = StringUtils.substringAfter(field.getFieldName(), "IssueType");
        // flatMap on a nullable issue type, so an issue without a type gives the empty map from
        // orElse.
        return Optional.ofNullable(issue.getIssueType()).flatMap(issueType -> IssueTypeEnum.getByName(originalFieldName)
                .map(issueTypeEnum -> {
                    String value;
                    switch (issueTypeEnum) {
                        case NAME:
                            value = issueType.getName();
                            break;
                        case NAME_TRANSLATED:
                            value = issueType.getNameTranslation();
                            break;
                        case DESCRIPTION_TRANSLATED:
                            value = issueType.getDescTranslation();
                            break;
                        case DESCRIPTION:
                            value = issueType.getDescription();
                            break;
                        default:
                            // Returning an empty map from the lambda makes the Optional non-empty,
                            // so the caller receives this empty map directly.
                            return Collections.<String, Object>emptyMap();
                    }
                    // The value may be null, for example a type with no description; singletonMap
                    // accepts a null value.
                    return Collections.<String, Object>singletonMap(field.getFieldName(), value);
                }))
                .orElse(Collections.emptyMap());
    }
}
