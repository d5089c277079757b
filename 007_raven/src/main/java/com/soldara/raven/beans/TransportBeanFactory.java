/*
 * Declares the conversions from the plugin's model objects (step results, steps, test runs, run
 * statuses, attachments, activity entries and example tables) into the bean types returned to
 * callers. Several operations come in overloads that differ in their extra inputs, such as a wiki
 * renderer factory, a test run iteration, field values or dataset parameters. Some methods return
 * their beans directly. Others wrap them in an OperationResult or ServiceResultBean, which callers
 * must check before reading the value.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.util.OperationResult;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

@RavenComponent
public interface TransportBeanFactory {
    TestStepResultBean createTestStepResultBean(TestStepResult testStepResult);

    /**
     * Returns an OperationResult instead of the bean, so callers check isSuccessful before calling
     * get.
     */
    OperationResult<TestStepResultWikiBean> createTestStepResultWikiBean(TestStepResult testStepResult);

    /**
     * Overload that also takes the wiki renderer factory and the test run iteration that the
     * result belongs to.
     */
    OperationResult<TestStepResultWikiBean> createTestStepResultWikiBean(TestStepResult testStepResult,
                                                                         WikiRendererFactory wikiRendererFactory,
                                                                         TestRunIteration testRunIteration);

    /**
     * List form of the previous overload, with the results wrapped in a ServiceResultBean that
     * holds the whole list.
     */
    ServiceResultBean<List<TestStepResultWikiBean>> createTestStepResultWikiBeans(List<TestStepResult> testStepResults,
                                                                                  WikiRendererFactory wikiRendererFactory,
                                                                                  TestRunIteration testRunIteration);

    /**
     * Export variant built from field values and the dataset's parameters rather than a test run
     * iteration.
     */
    TestStepResultWikiBean createTestStepResultWikiBeanToExport(TestStepResult testStepResult,
                                                                WikiRendererFactory wikiRendererFactory,
                                                                FieldValuesBean fieldValues,
                                                                List<DatasetParameter> datasetParameters);

    /**
     * Builds a step result bean from field values, a dataset iteration and a status alone, with no
     * TestStepResult as input.
     */
    TestStepResultWikiBean createTestStepResultWithOnlyStatus(FieldValuesBean fieldValues,
                                                              DatasetIteration datasetIteration,
                                                              TestStepStatus status);

    List<TestRunDefectBean> createTestStepDefectBeans(TestStepResult testStepResult);

    TestStepBean createTestStepBean(TestStep testStep);

    TestStepBean createTestStepBeanWithoutAttachments(TestStep testStep);

    TestStepWikiBean createTestStepWikiBean(TestStep testStep);

    TestRunInfoBean createTestRunStatusBean(TestRun testRun, TestRunStatus[] statusConfig);

    /**
     * Overload that builds iteration info from a single status rather than a whole test run, using
     * the same status configuration array.
     */
    TestRunIterationInfoBean createTestRunStatusBean(TestRunStatus status, TestRunStatus[] statusConfig);

    List<TestRunDefectBean> createTestRunDefectBeans(@Nonnull TestRun testRun);

    List<TestRunDefectBean> createAllTestRunDefectBeans(@Nonnull TestRun testRun);

    List<AttachmentBean> createAttachmentBeans(@Nonnull TestRun testRun);

    List<AttachmentBean> createAllTestRunAttachmentBeans(@Nonnull TestRun testRun);

    List<AttachmentBean> createStepEvidenceBeans(@Nonnull TestStepResult stepResult);

    List<AttachmentBean> createStepAttachmentBeans(TestStep testStep);

    AttachmentBean createAttachmentBean(Attachment attachment);

    /**
     * Takes Jira's own attachment type, which is written fully qualified because the model
     * Attachment is imported under the same simple name.
     */
    List<AttachmentBean> createAttachmentBeansFromAttachments(Collection<com.atlassian.jira.issue.attachment.Attachment> attachments);

    TestRunActivityEntryBean createTestRunActivityEntryBean(ActivityEntry activityEntry);

    List<TestExampleTableBean> getAllTestExampleTables(TestRun testRun);

    /**
     * Takes a list of example results and returns a list, so callers should use the returned
     * value.
     */
    List<TestExampleResultBean> addAttachments(List<TestExampleResultBean> examples);

    TestRunCustomTestV1Bean createTestRunCustomTestV1Bean(TestRun testRun, Issue issue, List<String> specificFieldsRavenJira);

    TestRunCustomTestV2Bean createTestRunCustomTestV2Bean(TestRun testRun, Issue issue, List<String> specificFieldsRavenJira);
}
