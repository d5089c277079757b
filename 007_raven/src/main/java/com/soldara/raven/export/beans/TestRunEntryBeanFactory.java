/*
 * Declares the conversions from a test run's data to export beans. It covers lists of run entries
 * built for a test issue with a supplied builder, or from TestRunAdapter objects, single step
 * result beans, attachment lists for a step, a run or a step result, and the execution status bar
 * for a test issue.
 */
package com.soldara.raven.export.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestStepResultBean;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;

import java.util.List;

@RavenComponent
public interface TestRunEntryBeanFactory {

    /**
     * The caller supplies the builder, so how each entry is assembled is decided outside the
     * factory.
     */
    List<TestRunEntryBean> createTestExecEntryBeans(Issue testIssue, TestRunEntryBeanBuilder testRunEntryBeanBuilder);

    TestStepResultBean createTestStepResultBean(TestStepResult testStepResult);

    List<AttachmentBean> createStepAttachmentBeans(TestStep testStep);

    List<AttachmentBean> createAttachmentBeans(TestRun testRun);

    List<AttachmentBean> createTestStepsResultAttachmentBeans(TestStepResult testStepResult);

    ExecStatusBarBean createTestExecStatusBean(Issue testIssue);

    /**
     * Takes a list of adapters and returns a list of entries, despite the singular method name;
     * the next method handles one adapter.
     */
    List<TestRunEntryBean> createTestRunEntryBean(List<TestRunAdapter> testRunAdapterList);

    TestRunEntryBean convertTestRunAdaptersToTestRunEntryBean(TestRunAdapter testRunAdapter);
}
