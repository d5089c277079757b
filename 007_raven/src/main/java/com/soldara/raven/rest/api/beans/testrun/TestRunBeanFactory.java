/*
 * Declares the operations that build REST and report beans from test runs and step results. It
 * covers versioned v1 and v2 run beans, a run bean tied to a given issue, and a traceability bean
 * built from a TestRunAdapter. It also covers wiki and v2 beans for single step results. The
 * interface carries the RavenComponent marker.
 */
package com.soldara.raven.rest.api.beans.testrun;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.rest.api.v1.testrun.beans.TestRunBeanV1;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultBeanV2;

import java.util.List;

@RavenComponent
public interface TestRunBeanFactory {

	TestRunBeanV1 createV1Bean(TestRun testRun);

	TestRunBeanV2 createV2Bean(TestRun testRun);

	TestRunBean createBeanForIssue(TestRun testRun, Issue issue);

	TestRunTraceabilityBean createTraceabilityBean(TestRunAdapter testRun);

	TestStepResultWikiBean createStepWikiBean(TestStepResult testStepResult);

	TestStepResultBeanV2 createStepV2Bean(TestStepResult testStepResult);

	/**
	 * Unlike createStepV2Bean, this variant also receives the owning test run, its dataset
	 * parameters and the modular-test call memento, so the step bean can be built with that
	 * context.
	 */
	TestStepResultBeanV2 createStepV2BeanWithContext(TestStepResult testStepResult, TestRun testRun, List<DatasetParameter> datasetParameters, TestCallMementoInfo testCallMementoInfo);
}
