/*
 * Component contract for turning a stored test run into its REST bean, and one step result into a
 * bean of raw and rendered wiki fields.
 */
package com.soldara.raven.rest.api.testrun.beans;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;

@RavenComponent
public interface TestRunBeanFactory {

    TestRunBean getTestRunBean(TestRun testRun);

    TestStepResultWikiBean getTestStepResultWikiBean(TestStepResult testStepResult);

}
