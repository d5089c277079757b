/*
 * Exposes the versions of the issue's project as indexed template values. getMapping copies the
 * project's versions into a list. For every version index and requested field, it builds the
 * field's entry with getField and passes it, with the index and version count, to the inherited
 * handleFirstLastMappings under the project versions name. getField resolves the field name
 * through ProjectVersionsEnum and hands the two date fields to DatePickerMapper, so their
 * formatting is done there.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ProjectVersionsEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ProjectVersionsMapper extends MultiFieldMapper implements FieldMapper {

    public ProjectVersionsMapper(final Issue issue,
                                 final Set<MappingField> fields,
                                 final MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // An issue without a project gives an empty map instead of failing on getVersions.
        if (Optional.ofNullable(issue.getProjectObject()).isPresent()) {
            // The copy allows positional get by index; the index order is the order in which
            // getVersions iterates.
            final List<Version> versions = new ArrayList<>(issue.getProjectObject().getVersions());

            return IntStream.range(0, versions.size())
                    .boxed()
                    .flatMap(ind -> {
                        final Version version = versions.get(ind);
                        return fields
                                .stream()
                                .flatMap(field -> handleFirstLastMappings(IssueFieldEnum.PROJECT_VERSIONS.getName(), ind, field, getField(version, field), versions.size()));
                    }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return new HashMap<>();
        }
    }

    private Map<String, Object> getField(final Version version, final MappingField field){
        // Lookup uses the display field name, not the processing name; a name with no enum
        // constant yields an empty map.
        return ProjectVersionsEnum.getByEnum(field.getFieldName())
                .<Map<String, Object>>map(pve -> {              
                    final Object value;
                    switch (pve) {                    
                        case NAME:
                            value = Optional.ofNullable(version.getName()).orElse("");
                            break;
                        
                        case START_DATE:
                            // Both date cases return DatePickerMapper's whole map rather than a
                            // single value, so whatever keys it builds for the field name go
                            // straight into the result.
                            return new DatePickerMapper(field.getFieldName(), version.getStartDate(), mappingManagerService).getMapping();
                            
                        case RELEASE_DATE:
                            return new DatePickerMapper(field.getFieldName(), version.getReleaseDate(), mappingManagerService).getMapping();
                            
                        case DESCRIPTION:
                            value = Optional.ofNullable(version.getDescription())
                                     .orElse("");
                            break;
                             
                         default:
                            return Collections.emptyMap();
                    }

                    return Collections.singletonMap(field.getFieldName(), value);
                })
                .orElse(Collections.emptyMap());
    }

}
