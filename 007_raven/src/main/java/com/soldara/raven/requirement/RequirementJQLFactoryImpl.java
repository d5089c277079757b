package com.soldara.raven.requirement;

import static java.lang.String.format;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.query.operator.Operator;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.requirement.scope.ScopeFilterBuilder;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.RequirementService;

import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class RequirementJQLFactoryImpl implements RequirementJQLFactory {

    private final SearchService searchService;
    private final RavenConfigurationService ravenConfigurationService;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RequirementProjectMappingManager requirementProjectMappingManager;

    public RequirementJQLFactoryImpl(SearchService searchService, RavenConfigurationService ravenConfigurationService,
            IssueTypeMappingManager issueTypeMappingManager,
            RequirementProjectMappingManager requirementProjectMappingManager) {
        this.searchService = searchService;
        this.ravenConfigurationService = ravenConfigurationService;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.requirementProjectMappingManager = requirementProjectMappingManager;
    }

    /**
     * If the base query is empty (nothing mapped), "" is returned, so no requirement is selected.
     * A blank baseJql gives the requirement selection alone.
     */
    @Override
    public String buildJql(@Nonnull String baseJql, @Nonnull JqlFilterCriteria filterCriteria) {
        String jql = buildBaseJql(filterCriteria, true);

        if (StringUtils.isBlank(jql)) {
            return "";
        }
        return StringUtils.isBlank(baseJql) ? jql : format("(%s) and %s", baseJql, jql);
    }

    @Override
    public String buildJqlWithoutProject(@Nonnull String baseJql, @Nonnull JqlFilterCriteria filterCriteria) {
        String jql = buildBaseJql(filterCriteria, false);

        if (StringUtils.isBlank(jql)) {
            return "";
        }
        return StringUtils.isBlank(baseJql) ? jql : format("(%s) and %s", baseJql, jql);
    }

    @Override
    public String buildBaseJql(@Nonnull JqlFilterCriteria filterCriteria, boolean addProjectIntoQuery) {
        // Returns "" when no requirement issue types or no requirement projects are mapped, and
        // buildJql then returns "" too. Callers must handle an empty
        // string.
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        JqlClauseBuilder whereClauseBuilder = jqlQueryBuilder.where();

        final String[] issueTypeNames = getIssueTypeNames();
        if (issueTypeNames.length == 0) {
            return ""; // no requirement issue types mapped
        }
        // The issue type clause is added before the project check, but it is thrown away if that
        // check returns early.
        whereClauseBuilder.and().issueType(issueTypeNames);

        final String[] projectKeys = getProjectKeys();
        if (projectKeys.length == 0) {
            return ""; // no requirement projects mapped
        }

        if (addProjectIntoQuery) {
            whereClauseBuilder.and().project(projectKeys);
        }

        //Excluded status filter
        final String[] excludedStatusNames = getExcludedStatusNames();
        if (excludedStatusNames.length > 0) {
            whereClauseBuilder.and().status().notIn(excludedStatusNames);
        }

        //Label filter
        final String[] excludedLabels = getExcludedLabels();
        if (excludedLabels.length > 0) {
            whereClauseBuilder.and().sub().labels().notIn(excludedLabels).or().labelsIsEmpty().endsub();
        }

        //Filter the list of the Ids if the list is provided.
        if (CollectionUtils.isNotEmpty(filterCriteria.getIssueIds())) {
            // Applied only when the id list is non-empty. An empty list means no id restriction,
            // not "match nothing".
            whereClauseBuilder.and().issue().in(filterCriteria.getIssueIds().toArray(new Long[0]));
        }

        if (filterCriteria.getEndDate() != null) { //Filter requirements created until the end date
            // Uses <= on the day after the end date, so issues created at any time on the end date
            // are included. For example, an end date of day D becomes created <= D+1.
            whereClauseBuilder.and().created().ltEq(formatEndDate(filterCriteria.getEndDate()));
        }

        // Filter by Project Parent Requirements
        List<Project> requirementProjects = getRequirementProjects(filterCriteria);
        if (CollectionUtils.isNotEmpty(requirementProjects) && !filterCriteria.isScopeFilteringMode()) { //This checks if the list is provided and has at least one element.
            // Only selects requirements belonging to any project if
            // 1. the requirement project list has at least one element.
            // 2. The scope filtering mode is not being used.

            //The parenthesis are needed because otherwise the condition will look like [XXX = YYY and ProjectParentRequirements("N") or ProjectParentRequirements("M")]
            //The first clause will be unbracketed and the filter will look like [(XXX = YYY and ProjectParentRequirements("N")) or ProjectParentRequirements("M")]
            //which is wrong
            whereClauseBuilder.and().sub();
            // Puts "or" between the conditions but not after the last one. For projects A and B
            // the result is issue in ProjectParentRequirements("A") or issue in
            // ProjectParentRequirements("B").
            IntStream.range(0, requirementProjects.size()).forEach(i -> {
                whereClauseBuilder.addFunctionCondition("issue", Operator.IN, "ProjectParentRequirements", requirementProjects.get(i).getKey());
                if (i < requirementProjects.size() - 1) {
                    whereClauseBuilder.or();
                }
            });
            whereClauseBuilder.endsub();
        }
        // The builder query is turned into a string here, so everything added after this point is
        // plain text concatenation.
        String query = searchService.getJqlString(jqlQueryBuilder.buildQuery());

        //Add additional JQL filter
        if (StringUtils.isNotBlank(filterCriteria.getAdditionalJql())) {
            // Additional JQL is appended without parentheses, so an "or" inside it binds against
            // the whole preceding query.
            query = format("%s AND %s", query, filterCriteria.getAdditionalJql());
        }

        // The scope clause needs both scope and selection scope. If either is null, no scope
        // restriction is added.
        if (filterCriteria.getScope() != null && filterCriteria.getSelectionScope() != null) {

            ScopeFilterBuilder filterBuilder = ScopeFilterBuilder.builder()
                    .scope(filterCriteria.getScope())
                    .projects(requirementProjects)
                    .scopeFilteringMode(filterCriteria.isScopeFilteringMode())
                    .build();

            final RequirementSelectionScope scopeFilter = filterCriteria.getSelectionScope();
            final String scopeFilterString = scopeFilter.toJql(filterBuilder);

            query = format("%s AND %s", query, scopeFilterString);
        }

        return query;
    }

    /**
     * Never returns the criteria's list when it is empty. Falls back to the mapping manager's
     * projects instead.
     */
    private List<Project> getRequirementProjects(JqlFilterCriteria filterInfo) {
        List<Project> projects = filterInfo.getProjects();

        if (CollectionUtils.isNotEmpty(projects)) {
            return projects;
        }

        return requirementProjectMappingManager.getMappedProjects();
    }

    @NotNull
    private String[] getIssueTypeNames() {
        return issueTypeMappingManager.getMappedIssueTypes().stream()
                .map(IssueConstant::getName)
                .toArray(String[]::new);
    }

    @NotNull
    private String[] getProjectKeys() {
        return requirementProjectMappingManager.getMappedProjects().stream()
                .map(Project::getKey)
                .toArray(String[]::new);
    }

    @NotNull
    private String[] getExcludedStatusNames() {
        return ravenConfigurationService.getExcludedStatuses().stream()
                .map(IssueConstant::getName)
                .toArray(String[]::new);
    }

    @NotNull
    private String[] getExcludedLabels() {
        return ravenConfigurationService.getExcludedLabels().toArray(new String[0]);
    }

    @NotNull
    private String formatEndDate(DateTime dateTimeEndDate) {
        // the day after the end date, so the whole end date is included
        return RequirementService.DATE_FORMATTER.print(dateTimeEndDate.toLocalDate().plusDays(1));
    }
}
