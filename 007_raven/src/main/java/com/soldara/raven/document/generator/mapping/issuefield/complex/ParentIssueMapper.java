/*
 * Maps an issue's parent by running the general FieldMapperFactory mapping on it with the same
 * requested fields. Every key is prefixed with the parent field name and a dot. An issue with no
 * parent yields an empty map.
 */
package com.soldara.raven.document.generator.mapping.issuefield.complex;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Filler for the Core Field mappings of Parent Issue.
 *
 */
public class ParentIssueMapper extends MultiFieldMapper implements FieldMapper {

    public ParentIssueMapper(Issue issue, Set<MappingField> fields,
            MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // With a parent, a key k from its mapping becomes the PARENT name followed by '.' and k;
        // the values are copied unchanged.
        return Optional.ofNullable(this.issue.getParentObject())
                .map(issue -> FieldMapperFactory.getMapping(issue, fields, mappingManagerService).entrySet().stream())
                .orElse(Stream.empty())
                .collect(Collectors.toMap((entry -> IssueFieldEnum.PARENT.getName() + '.' + entry.getKey()),
                Map.Entry::getValue));
    }

}
