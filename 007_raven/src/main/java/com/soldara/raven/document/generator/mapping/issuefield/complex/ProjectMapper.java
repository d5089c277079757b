/*
 * Maps properties of the issue's project into keys made of the project field name, a dot and the
 * requested field name. getMapping streams the requested fields through getField, which matches
 * each name against ProjectEnum and reads one project property. A field with an unknown name adds
 * nothing. A missing project never removes a key: each known field falls back to 0 for the id or
 * to an empty string otherwise.
 */
package com.soldara.raven.document.generator.mapping.issuefield.complex;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.complex.enums.ProjectEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Filler for the Core Field mappings of Project.
 *
 */
public class ProjectMapper extends MultiFieldMapper implements FieldMapper {

    public ProjectMapper(Issue issue, Set<MappingField> fields,
            MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Each field contributes at most one entry, keyed by its own name, so toMap throws only if
        // two requested fields share a name.
        return fields.stream()
                .flatMap(field -> getField(field).entrySet().stream())
                .collect(Collectors.toMap(entry -> IssueFieldEnum.PROJECT.getName() + '.' + entry.getKey(),
                Map.Entry::getValue));
    }

    private Map<String, Object> getField(MappingField field) {
        // Matching uses the plain field name, whereas the iteration mappers match on the
        // processing field name.
        return ProjectEnum.getByName(field.getFieldName()).map(pe -> {
            Object value;

            switch (pe) {
                case ID:
                    // A null project or id yields 0L, so ID always maps to a Long while the other
                    // cases map to strings.
                    value = Optional.ofNullable(issue.getProjectObject()).map(Project::getId).orElse(0L);
                    break;
                case KEY:
                    value = Optional.ofNullable(issue.getProjectObject()).map(Project::getKey).orElse("");
                    break;
                case NAME:
                    value = Optional.ofNullable(issue.getProjectObject()).map(Project::getName).orElse("");
                    break;
                case URL:
                    value = Optional.ofNullable(issue.getProjectObject())
                                .map(p -> buildProjectUrl(p))
                                .orElse("");
                    break;
                case LEAD:
                    value = Optional.ofNullable(issue.getProjectObject())
                                .map(Project::getLeadUserName)
                                .orElse("");
                    break;
                case CATEGORY:
                    value = Optional.ofNullable(issue.getProjectObject())
                                .flatMap(p -> Optional.ofNullable(p.getProjectCategory()))
                                .map(ProjectCategory::getName)
                                .orElse("");
                    break;
                case COMPONENTS:
                    // Component names are joined one per line, so components A and B give "A\nB".
                    // A project with no components gives an empty string, the same as having no
                    // project.
                    value = Optional.ofNullable(issue.getProjectObject())
                                .map(Project::getComponents)
                                .map(components -> components.stream()
                                        .map(ProjectComponent::getName)
                                        .collect(Collectors.joining("\n")))
                            .orElse("");
                    break;
                default:
                    // Any enum value without a case returns no entry rather than a null value.
                    return Collections.<String, Object>emptyMap();
            }

            return Collections.singletonMap(field.getFieldName(), value);
        })
        .orElse(Collections.emptyMap());
    }

    /**
     * Builds the project's browse link from the canonical base URL: a base B and key ABC give
     * B/browse/ABC.
     */
    private String buildProjectUrl(Project project) {
        return this.mappingManagerService.getBaseUrl().getCanonicalBaseUrl() + "/browse/" + project.getKey();
    }
}
