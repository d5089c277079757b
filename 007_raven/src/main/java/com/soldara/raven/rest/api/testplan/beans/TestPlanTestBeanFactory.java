package com.soldara.raven.rest.api.testplan.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.List;

@RavenComponent
public interface TestPlanTestBeanFactory {

    /**
     * Builds one bean per test linked from the given issue; the parameter is the test plan issue,
     * not an execution.
     */
    List<TestPlanTestBean> getTestPlanTests(Issue testExecIssue);

}
