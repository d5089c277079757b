package com.soldara.raven.reports.traceability.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusCount;
import com.soldara.raven.requirement.scope.RequirementScope;

/**
 * Calculates the detailed coverage of a requirement for the traceability report: the tests per
 * status and the test runs of each test
 */
@RavenComponent
public interface DetailedRequirementCoverageService {

  /**
   * The coverage of the requirement in the scope; tests the user may not browse are counted as not
   * allowed unless permissions are bypassed
   */
  ReportRequirementStatusCount getRequirementStatusCount(Issue requirement, RequirementScope scope,
                                                         boolean bypassPermissions);
}
