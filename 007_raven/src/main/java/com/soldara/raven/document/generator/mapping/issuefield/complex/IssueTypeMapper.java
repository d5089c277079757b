/*
 * Maps the issue's type into keys made of the issue-type field name, a dot and a requested field
 * name. Each requested field whose name matches an IssueTypeEnum entry reads one attribute of the
 * IssueType. The bare issue-type field name is also set to the type's name, so the map is never
 * empty when the issue has a type.
 */
package com.soldara.raven.document.generator.mapping.issuefield.complex;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.simple.enums.IssueTypeEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IssueTypeMapper extends MultiFieldMapper implements FieldMapper {

    public IssueTypeMapper(Issue issue, Set<MappingField> fields,
            MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        IssueType issueType = this.issue.getIssueType();

        // With no type there are no keys at all, not even the bare name entry added at the end.
        if (issueType == null) {
            return Collections.emptyMap();
        }

        // A requested field whose name matches no IssueTypeEnum entry contributes nothing, through
        // the orElse(Stream.empty()) below.
        Map<String, Object> result = fields.stream()
                .flatMap((MappingField field) -> IssueTypeEnum.getByName(field.getFieldName()).<Stream<Map.Entry<String, Object>>>map((IssueTypeEnum ite)  -> {
                    String value;

                    switch (ite) {
                        case ID:
                            value = issueType.getId();
                            break;
                        case NAME:
                        // NAME and TYPE both yield the type name, stored under whichever field
                        // name was requested.
                        case TYPE:
                            value = issueType.getName();
                            break;
                        case NAME_TRANSLATED:
                            value = issueType.getNameTranslation();
                            break;
                        case DESCRIPTION:
                            value = issueType.getDescription();
                            break;
                        case DESCRIPTION_TRANSLATED:
                            value = issueType.getDescTranslation();
                            break;
                        case ICON_URL:
                            // The icon URL is appended to the canonical base URL as returned, with
                            // no separator added between them.
                            value = this.mappingManagerService.getBaseUrl().getCanonicalBaseUrl()
                                    + issueType.getIconUrl();
                            break;
                        default:
                            return Stream.empty();
                    }

                    // Collectors.toMap throws on null values, so a missing attribute, such as an
                    // absent translation, drops the key instead of failing the whole mapping.
                    if (value == null) {
                        return Stream.empty();
                    }

                    return Collections.singletonMap(field.getFieldName(), (Object) value).entrySet().stream();
                })
                .orElse(Stream.empty()))
                .collect(Collectors.toMap(entry -> IssueFieldEnum.ISSUE_TYPE.getName() + '.' + entry.getKey(),
                        Map.Entry::getValue));

        // This is added after collection under the bare key, which cannot clash with any dotted
        // key built above.
        result.put(IssueFieldEnum.ISSUE_TYPE.getName(), issueType.getName());
        return result;
    }

}
