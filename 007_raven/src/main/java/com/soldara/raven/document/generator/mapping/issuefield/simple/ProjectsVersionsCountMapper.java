/*
 * Maps the field name to how many versions the issue's project has, giving 0 when the issue has no
 * project object.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class ProjectsVersionsCountMapper extends SimpleFieldMapper implements FieldMapper {
    public ProjectsVersionsCountMapper(
            final Issue issue,
            final MappingField field,
            final MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // The Optional chain keeps the count null-safe: a missing project or a null version
        // collection both fall through to 0, so the value is always an Integer in an immutable
        // one-entry map.
        return Collections.singletonMap(
                field.getFieldName(),
                Optional.ofNullable(issue.getProjectObject()).map(Project::getVersions).map(Collection::size).orElse(0));
    }
}
