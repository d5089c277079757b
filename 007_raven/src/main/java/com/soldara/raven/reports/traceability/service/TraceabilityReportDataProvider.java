package com.soldara.raven.reports.traceability.service;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.reports.traceability.beans.TraceabilityReportDataBean;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.report.beans.RequirementStatusBean;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Builds the data of the traceability report
 */
@RavenComponent
public interface TraceabilityReportDataProvider {

  /**
   * One page of the report's requirements, with their tests, runs and defects, in the scope of the
   * version (or of the epic alone)
   */
  TraceabilityReportDataBean getTraceabilityReportData(@Nonnull ApplicationUser caller, Long versionId, Issue epic,
                                                       List<Project> projects, boolean epicOnly,
                                                       TestEnvironment env, boolean bypassPermissions,
                                                       Set<RequirementStatus> statusFilter,
                                                       String searchText, int pageStart, int pageSize,
                                                       boolean includeGrouped, FilterTab filterTab)
      throws SearchException, DataAccessException;

  /**
   * The number of requirements per status in the scope
   */
  List<RequirementStatusBean> getRequirementStatusBeans(ApplicationUser caller, RequirementScope scope,
                                                        List<Project> effectiveProjects, boolean bypassPermissions,
                                                        String searchText)
      throws DataAccessException;
}
