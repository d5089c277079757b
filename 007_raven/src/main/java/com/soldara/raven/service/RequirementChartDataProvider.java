package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ccc.CCCDataBean;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.grouping.GroupingDescriptor;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.service.impl.GadgetRequirementCompletenessDataBean;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Chart and gadget data for requirement coverage.
 */
@RavenComponent
public interface RequirementChartDataProvider
{
    /**
     * Key of the historical progress data.
     */
    String HISTORICAL_PROGRESS_KEY = "com.soldara.raven:historical-progress";
    /**
     * Dates are formatted as four-digit year, month, day, e.g. 2020-03-07; Joda formatters are
     * immutable, so sharing this constant is thread-safe.
     */
    DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Dates arrive as strings; offset and limit page the rows.
     */
    GadgetRequirementCompletenessDataBean getCompletenessData(Project project, RequirementScope requirementScope, Long releaseId, TestEnvironment environment, String startDate, String endDate, int offset, int limit, String sortField, String sortOrder, boolean skipArchived);

    /**
     * Current coverage of the requirements the filters select in the project, per value of the
     * grouping field and requirement status. finalStepsAlso flattens the requirements;
     * onlyWithLinkedTests carries the callers' withDetails flag: the chart then also lists the
     * requirement keys of each entry.
     */
    CCCDataBean getChartData(Project project, RequirementScope requirementScope, GroupingDescriptor grouping, boolean finalStepsAlso, CoverageFilterCriteria filterCriteria, boolean onlyWithLinkedTests);

    /**
     * Same chart as {@link #getChartData} for the requirements of the projects that the report's
     * filter JQL selects; callers pass that JQL as startDate.
     */
    CCCDataBean getChartDataForProjects(List<Project> projects, RequirementScope requirementScope, GroupingDescriptor grouping, boolean finalStepsAlso, boolean onlyWithLinkedTests, String startDate, FilterTab tabFilter);

    /**
     * Date range variant taking DateTime bounds.
     */
    CCCDataBean getChartDataByDateRange(Project project, RequirementScope scope, GroupingDescriptor grouping, boolean isByValidation, CoverageFilterCriteria filterCriteria, DateTime startDate, DateTime endDate);

    /**
     * Date range chart of the requirements of the projects that the report's filter JQL selects.
     * Callers pass that JQL as endDateString and the filters key of the chart as startDateString.
     */
    CCCDataBean getChartDataForProjectsByDateRange(List<Project> projects, RequirementScope scope, GroupingDescriptor group, boolean isByValidation, DateTime startDate, DateTime endDate, String endDateString, String startDateString, FilterTab filterString);

    /**
     * One page of the requirements list gadget: the requirements of the project (all projects when
     * null), or of the saved filter when one is given, with the status they have in the execution
     * scope and environment, keeping only those with the requirement status reqStatus when it is given.
     * Each row maps the list's columns (key, summary, requirement status, fix versions) to their text.
     * sorting is a JQL order by field and direction ("summary desc"), empty for the default order;
     * sEcho is echoed back. With flattenRequirements, sub-requirements are listed as requirements of
     * their own.
     */
    DataWrapperBean<Map<String, String>> getRequirementsData(Project project, RequirementScope executionScope, Long versionId,
                                                             TestEnvironment environment, String reqStatus, String savedFilter,
                                                             int displayStart, int displayLength, String sEcho, String sorting,
                                                             Boolean flattenRequirements);

    /**
     * Builds the key of a date range chart's progress from its four parts; callers pass the filters
     * key, the execution scope, the start day and the end date, in this order.
     */
    String buildChartKey(String requirementScope, String endDate, String startDate, String grouping);
}
