/*
 * Declares the operations that copy an imported test run's iteration, step, context result and
 * example statuses, plus custom fields, onto a stored TestRun. Each assemble method returns the
 * activity entries describing the changes it made.
 */
package com.soldara.raven.service.executionresult.assembler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.WarningCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.model.TestRun;

import java.util.List;

@RavenComponent
public interface MementoAssemblerService {

    List<TestRunActivityItemBean> assembleIterations(TestRunBean testRunBean, Issue issue, TestRun testRun, WarningCollection warningCollection);

    List<TestRunActivityItemBean> assembleResults(TestRunBean testRunBean, Issue issue, TestRun testRun);

    List<TestRunActivityItemBean> assembleExamples(TestRunBean testRunBean, TestRun testRun, WarningCollection warningCollection);

    void applyCustomFields(TestRunBean testRunBean, TestRun testRun, WarningCollection warningCollection);

}
