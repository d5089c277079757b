/*
 * Declares a single operation that maps a Jira test plan issue to a list of TestPlanTestBean
 * entries.
 */
package com.soldara.raven.export.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;

import java.util.List;

@RavenComponent
public interface TestPlanTestBeanFactory {

    public List<TestPlanTestBean> generateXporterTestPlanTestBeans(Issue testPlanIssue);

}
