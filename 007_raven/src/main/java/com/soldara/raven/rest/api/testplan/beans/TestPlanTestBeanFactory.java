package com.soldara.raven.rest.api.testplan.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.LinkException;

import java.util.List;

@RavenComponent
public interface TestPlanTestBeanFactory {

    /**
     * Builds one bean per test linked from the given issue; the parameter is the test plan issue,
     * not an execution.
     */
    List<TestPlanTestBean> getTestPlanTests(Issue testExecIssue);

    /**
     * One bean per test of the plan from the start index up to (not including) the end index; a
     * null bound leaves that side open.
     */
    List<TestPlanTestBean> createTestBeans(Issue testPlan, Integer start, Integer end, boolean archived) throws LinkException;

}
