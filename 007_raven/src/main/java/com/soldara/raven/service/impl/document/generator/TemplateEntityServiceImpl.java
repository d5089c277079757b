package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.document.generator.issuetype.IssueTypeMapping;
import com.soldara.raven.rest.internal.document.generator.beans.config.TemplateEntityBean;
import com.soldara.raven.service.document.generator.TemplateEntityService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of the {@link TemplateEntityService} interface: the {@link IssueTypeMapping}
 * groups and the issue types of the host.
 */
@RavenComponent
public class TemplateEntityServiceImpl implements TemplateEntityService {

    private final IssueTypeManager issueTypeManager;
    private final ProjectManager projectManager;
    private final I18nResolver i18nResolver;

    public TemplateEntityServiceImpl(final IssueTypeManager issueTypeManager, final ProjectManager projectManager,
                                     final I18nResolver i18nResolver) {
        this.issueTypeManager = issueTypeManager;
        this.projectManager = projectManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public List<TemplateEntityBean> getEntities() {
        // Mappings come first, with translated labels, then every issue type of the instance by
        // name. Ids are not deduplicated between the two.
        return Stream.concat(
                Arrays.stream(IssueTypeMapping.values())
                        .map(mapping -> new TemplateEntityBean(mapping.getId(), i18nResolver.getText(mapping.getLabel()))),
                issueTypeManager.getIssueTypes().stream()
                        .map(issueType -> new TemplateEntityBean(issueType.getId(), issueType.getName())))
                .collect(Collectors.toList());
    }

    /**
     * Project id 0 means all issue types of the instance, not one project.
     */
    @Override
    public List<String> getAvailableEntityIds(final long projectId, final List<String> entityIds) {
        // A project that no longer exists offers no issue type.
        final Collection<IssueType> issueTypes = projectId == 0L
                ? issueTypeManager.getIssueTypes()
                : Optional.ofNullable(projectManager.getProjectObj(projectId))
                        .map(Project::getIssueTypes)
                        .orElse(Collections.emptyList());
        // Turned into a set for membership checks below.
        final Set<String> issueTypeIds = issueTypes.stream()
                .map(IssueConstant::getId)
                .collect(Collectors.toSet());
        // Requested ids keep their order and duplicates. An id that is neither a mapping nor an
        // offered issue type is dropped.
        return entityIds.stream()
                .filter(id -> IssueTypeMapping.getByID(id).isPresent() || issueTypeIds.contains(id))
                .collect(Collectors.toList());
    }
}
