/*
 * Maps the fields of the epic linked to an issue. It finds the issue's epic-link custom field and
 * reads its value. When that value is an Issue, it runs the general FieldMapperFactory mapping on
 * that epic with the same requested fields and prefixes every resulting key with the epic-link
 * field name and a dot, so a key k becomes that name, '.', then k. Values pass through unchanged.
 */
package com.soldara.raven.document.generator.mapping.issuefield.complex;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class EpicIssueMapper extends MultiFieldMapper implements FieldMapper {

    public EpicIssueMapper(Issue issue, Set<MappingField> fields,
            MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Only the first custom field whose type key is the epic-link type is used. The result is
        // an empty map if no such field exists, if its value is empty, or if the value is not an
        // Issue. Prefixing keeps distinct keys distinct, so toMap sees no duplicates here.
        return this.mappingManagerService.getCustomFieldManager()
                .getCustomFieldObjects(issue).stream()
                .filter(field -> "com.pyxis.greenhopper.jira:gh-epic-link".equals(field.getCustomFieldType().getKey()))
                .findFirst()
                .map(field -> field.getValue(this.issue))
                .filter(issue -> issue instanceof Issue)
                .map(issue -> FieldMapperFactory.getMapping((Issue) issue, fields, mappingManagerService))
                .orElse(Collections.emptyMap())
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> IssueFieldEnum.EPIC_LINK.getName() + '.' + entry.getKey(),
                        Map.Entry::getValue));
    }

}
