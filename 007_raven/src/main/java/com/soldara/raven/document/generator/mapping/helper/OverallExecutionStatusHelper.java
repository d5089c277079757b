package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class OverallExecutionStatusHelper {

  public static List<TestExecStatusBean> loadOverallExecStatusMapping(Issue issue, MappingManagerService managerService,
                                                        TestRun testRun, int iterationsSize) {
      RavenIssueTypeService ravenIssueTypeService = managerService.getRavenIssueTypeService();
      ExecutionStatusBeanFactory statusBeanStrategy = managerService.getExecutionStatusBeanFactory();

      if (Objects.isNull(testRun)) {
          if (ravenIssueTypeService.isExecutionIssue(issue)
                  || ravenIssueTypeService.isSubTaskTestExecution(issue)) {
        return statusBeanStrategy.createStatusBar(issue).getStatuses();
      } else if (ravenIssueTypeService.isTestPlan(issue)) {
        if (ComponentAccessor.getOSGiComponentInstanceOfType(DynamicTestPlanService.class)
                .isDynamicTestPlan(issue.getId())) {
          return statusBeanStrategy.createTestPlanStatusBar(issue).getStatuses();
        }
        return statusBeanStrategy
                .createStatusBarForIssue(issue, Collections.emptySet(), TestEnvironment.empty())
                .getStatuses();
      }
    } else if (Objects.nonNull(testRun.getStartDate())) {
        // iterationsSize is ignored on this path; the bar comes only from the mementos stored for
        // the run ID.
        List mementos = managerService.getDatasetMementoManager().getMementos(testRun.getID());
        return managerService.getTestRunIterationBeanFactory().create(mementos).getStatusBar().getStatuses();
    } else {
        return statusBeanStrategy.createStatusBarForStatuses(Collections.nCopies(iterationsSize, NativeTestRunStatus.TODO)).getStatuses();
      }
      // Reached only when there is no test run and the issue is not an execution, a test-execution
      // sub-task or a test plan.
      return Collections.emptyList();
  }
}
