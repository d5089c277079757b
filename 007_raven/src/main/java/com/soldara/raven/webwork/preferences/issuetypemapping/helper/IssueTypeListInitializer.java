/*
 * Builds lists of IssueTypeBean for rendering issue-type choices, either for one project or for
 * the global context. The public methods pick a source list: all issue types, or the requirement
 * or defect mapping from IssueTypeMappingManager. In a project context the list is filtered to
 * types whose id is in that project's issue type scheme, keeping the source order. In the global
 * context every type is wrapped unchanged. A context that is neither project nor global fails the
 * Preconditions check with an IllegalArgumentException.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping.helper;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.base.Preconditions;
import com.soldara.raven.beans.IssueTypeBean;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.service.IssueTypeMappingManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class IssueTypeListInitializer {

    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final IssueTypeManager issueTypeManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final ProjectManager projectManager;

    public IssueTypeListInitializer(IssueTypeSchemeManager issueTypeSchemeManager,
                                    IssueTypeManager issueTypeManager,
                                    IssueTypeMappingManager issueTypeMappingManager,
                                    ProjectManager projectManager) {
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.issueTypeManager = issueTypeManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.projectManager = projectManager;
    }

    public List<IssueTypeBean> initAvailableIssueTypesVars(final ActiveContext activeContext) {
        final List<IssueTypeBean> availableIssueTypesVars;

        // In a project context the source list is the project's own scheme, so the shared filter
        // step keeps every entry.
        if (activeContext.isProject()) {
            Project projectObj = projectManager.getProjectObj(activeContext.getProjectId());
            availableIssueTypesVars = buildFilteringByProjectAvailableIssueTypes(
                    projectObj, issueTypeSchemeManager.getIssueTypesForProject(projectObj));
        } else {
            // Any context that is not a project context must be global, or checkArgument throws
            // IllegalArgumentException.
            Preconditions.checkArgument(activeContext.isGlobal());

            availableIssueTypesVars = buildIssueTypeBeans(issueTypeManager.getIssueTypes());
        }

        return availableIssueTypesVars;
    }

    public List<IssueTypeBean> initRequirementIssueTypeMappingVars(ActiveContext activeContext) {
        return initIssueTypeList(activeContext, issueTypeMappingManager.getRequirementIssueTypes(activeContext));
    }

    public List<IssueTypeBean> initDefectIssueTypeMappingVars(ActiveContext activeContext) {
        return initIssueTypeList(activeContext, issueTypeMappingManager.getDefectIssueTypes(activeContext));
    }

    /**
     * Shared by the requirement and defect variants, so both apply the same project filtering and
     * the same global fallback.
     */
    private List<IssueTypeBean> initIssueTypeList(ActiveContext activeContext, List<IssueType> issueTypes) {
        final List<IssueTypeBean> typesToRender;
        if (activeContext.isProject()) {
            typesToRender = buildFilteringByProjectAvailableIssueTypes(activeContext.getProjectId(), issueTypes);
        } else {
            Preconditions.checkArgument(activeContext.isGlobal());
            typesToRender = buildIssueTypeBeans(issueTypes);
        }
        return typesToRender;
    }

    /**
     * A project id that projectManager does not resolve (null) yields an empty list rather than an
     * exception.
     */
    private List<IssueTypeBean> buildFilteringByProjectAvailableIssueTypes(long projectId, Collection<IssueType> issueTypes) {
        return Optional.ofNullable(projectManager.getProjectObj(projectId)).map(project ->
                buildFilteringByProjectAvailableIssueTypes(project, issueTypes))
                .orElseGet(Collections::emptyList);
    }

    private List<IssueTypeBean> buildFilteringByProjectAvailableIssueTypes(Project project, Collection<IssueType> issueTypes) {
        // A null or empty input returns at once, skipping the scheme lookup.
        if (CollectionUtils.isEmpty(issueTypes))
            return Collections.emptyList();

        // The ids go into a Set, so each contains check is a hash lookup. Example: scheme ids
        // {"1","3"} and input types 1, 2, 3 give beans for 1 and 3, in that order.
        Set<String> projectAvailableIssueTypesIds = getProjectAvailableIssueTypesIds(project);
        return issueTypes.stream().filter(it -> projectAvailableIssueTypesIds.contains(it.getId())).map(IssueTypeBean::new).collect(Collectors.toList());
    }

    private List<IssueTypeBean> buildIssueTypeBeans(Collection<IssueType> issueTypes) {
        return issueTypes.stream().map(IssueTypeBean::new).collect(Collectors.toList());
    }

    /**
     * Optional.of throws NullPointerException on a null project. The orElseGet only covers a null
     * result from getIssueTypesForProject, because Optional.map turns a null result into an empty
     * Optional.
     */
    private Set<String> getProjectAvailableIssueTypesIds(Project project) {
        return Optional.of(project).map(issueTypeSchemeManager::getIssueTypesForProject).orElseGet(Collections::emptyList).stream().map(IssueConstant::getId).collect(Collectors.toSet());
    }

}
