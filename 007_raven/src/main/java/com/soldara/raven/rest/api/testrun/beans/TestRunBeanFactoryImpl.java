/*
 * Builds REST beans for test runs and single step results from the run model, the Jira issues
 * involved and the status managers. getTestRunBean first prepares the run, then loads the test and
 * execution issues. It gathers status, dates, duration, attachments, defects, assignee,
 * environments and fix versions, and adds steps, examples or a definition depending on the kind of
 * the test. getTestStepResultWikiBean takes the step text from the result's memento when it
 * exists, otherwise from the live step, and pairs each field with its HTML rendering in the test
 * issue's context. Unknown status ids give empty names rather than failures in both paths.
 */
package com.soldara.raven.rest.api.testrun.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.HtmlEscaper;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class TestRunBeanFactoryImpl implements TestRunBeanFactory {
    private final TestStatusManager testStatusManager;
    private final TestStepStatusManager testStepStatusManager;
    private final TestRunManager testRunManager;
    final IssueManager issueManager;
    private final AttachmentBeanFactory attachmentBeanFactory;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    final RemoteIssueService remoteIssueService;

    public TestRunBeanFactoryImpl(TestStatusManager testStatusManager,
                                  TestStepStatusManager testStepStatusManager,
                                  TestRunManager testRunManager,
                                  IssueManager issueManager,
                                  AttachmentBeanFactory attachmentBeanFactory,
                                  RavenCustomFieldValueProvider customFieldValueProvider,
                                  RemoteIssueService remoteIssueService) {
        this.testStatusManager = testStatusManager;
        this.testStepStatusManager = testStepStatusManager;
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.customFieldValueProvider = customFieldValueProvider;
        this.remoteIssueService = remoteIssueService;
    }

    @Override
    public TestRunBean getTestRunBean(TestRun tr) {
        // Runs ahead of every read of tr below.
        testRunManager.prepareTestRun(tr);
        final Issue testIssue = issueManager.getIssueObject(tr.getTestIssueId());
        final Issue testExecIssue = issueManager.getIssueObject(tr.getTestExecIssue());

        final TestRunStatus testRunStatus = testStatusManager.findStatus(tr.getStatus());
        // An unknown status id leaves both status and color as empty strings, not null.
        String status = "", color = "";
        if (testRunStatus != null) {
            status = testRunStatus.getName();
            color = testRunStatus.getColor();
        }

        String startDate = null;
        String finishDate = null;
        Long duration = null;
        if (tr.getStartDate() != null) {
            startDate = RavenDateFormatter.getInstance().formatDateTime(tr.getStartDate());
        }
        if (tr.getFinishDate() != null) {
            finishDate = RavenDateFormatter.getInstance().formatDateTime(tr.getFinishDate());
        }
        // Duration is in milliseconds and only set when both ends exist. A start at 10:00:00 and a
        // finish at 10:02:30 give 150000.
        if (tr.getStartDate() != null && tr.getFinishDate() != null) {
            duration = tr.getFinishDate().getTime() - tr.getStartDate().getTime();
        }

        final List<AttachmentBean> attachments = this.attachmentBeanFactory.getRunAttachments(tr);

        // Each defect id is tried first as a Jira issue, then as a remote issue. Ids matching
        // neither map to null and are dropped by the notNull filter. Lists.newArrayList drains the
        // lazy views at once, so every lookup happens here.
        final List<TestRunDefectBean> defects = Lists.newArrayList(Iterables.filter(
                Iterables.transform(testRunManager.getDefects(tr),
                        input -> {
                            final Issue issueObject = issueManager.getIssueObject(input.getIssueId());
                            if (issueObject != null) {
                                return new TestRunDefectBean(issueObject);
                            } else {
                                final RemoteIssueLinkBean2 remoteIssue = remoteIssueService.findRemoteIssueById(input.getIssueId());
                                if (remoteIssue != null) {
                                    return new TestRunDefectBean(remoteIssue);
                                }
                            }
                            return null;
                        }), Predicates.notNull()));

        String assignee = null;
        // When the stored assignee equals this marker value, no user lookup is made and assignee
        // stays null. A user that cannot be resolved also leaves it null.
        if (!"\u241eunassigned\u241e".equals(tr.getAssignee())) {
            ApplicationUser theAssignee = testRunManager.getAssignee2(tr);
            if (theAssignee != null) {
                assignee = theAssignee.getName();
            }
        }

        String user = null;
        if (tr.getUser() != null) {
            user = tr.getUser();
        }

        // Environments are the labels of the execution issue's TEST_ENVIRONMENTS field. The list
        // stays empty when that field is not configured or has no value.
        final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        List<String> environments = new ArrayList<String>();
        if (customField != null) {
            final Collection<Label> labels = (Collection<Label>) testExecIssue.getCustomFieldValue(customField);
            if (labels != null) {
                environments.addAll(labels.stream().map(Label::getLabel).collect(Collectors.toList()));
            }
        }

        // Fix versions come from the execution issue, not the test issue, with each version id
        // turned into a string.
        final TestRunBean runBean = new TestRunBean(tr.getID(), status, testIssue.getKey(), testExecIssue.getKey(),
                assignee, user, startDate, finishDate, duration, defects, attachments, tr.getComment(), environments,
                testExecIssue.getFixVersions().stream().map(input -> new VersionBean(input.getId().toString(), input.getName(), input.getDescription())).collect(Collectors.toList()),
                color);

        // The test kind picks the extra section. MANUAL adds step results, CUCUMBER adds example
        // results plus the scenario text from the TEST_STEPS field, and GENERIC adds the test path
        // as definition. Any other kind gets none.
        final TestType testType = customFieldValueProvider.getTestKind(testIssue);

        if (testType == TestType.MANUAL) {
            runBean.setSteps(Lists.newArrayList(Iterables.transform(
                    testRunManager.getStepResults(tr),
                            input -> new TestStepResultBean(input, attachmentBeanFactory)
            )));
        } else if (testType == TestType.CUCUMBER) {
            runBean.setExamples(Lists.newArrayList(Iterables.transform(
                    testRunManager.getExampleResults(tr), TestExampleResultBean::create
            )));
            Object scenario = testIssue.getCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_STEPS));
            if (scenario != null) {
                // The scenario outline is left unset when the test issue has no TEST_STEPS value.
                runBean.setScenarioOutline(scenario.toString());
            }
        } else if (testType == TestType.GENERIC) {
            runBean.setDefinition(customFieldValueProvider.getTestPath(testIssue));
        }

        return runBean;
    }

    @Override
    public TestStepResultWikiBean getTestStepResultWikiBean(TestStepResult tsr) {
        // Rejected up front because every later step dereferences tsr.
        if (tsr == null) {
            throw new IllegalArgumentException("null tsr");
        }
        final TestStep ts = tsr.getTestStep();
        // The memento is preferred over the live TestStep for step, data, expected result and
        // index, and the live step is used only when no memento is stored.
        TestStepMemento tsm = tsr.getTestStepMemento();
        if (tsm == null) {
            tsm = ts;
        }
        String statusName = getStepStatusName(tsr.getStatus());
        // Step defects are reduced to their keys, with null issues dropped, and each key is loaded
        // again below to build its defect bean.
        final List<String> issueKeys = Lists.newArrayList(Iterables.filter(
                Iterables.transform(testRunManager.getStepDefects(tsr),
                        (Function<Issue, String>) (input) -> {
                            return input != null ? input.getKey() : null;
                        }),
                Predicates.notNull()));
        final List<TestRunDefectBean> defects = new ArrayList<TestRunDefectBean>(issueKeys.size());

        for (final String key : issueKeys) {
            defects.add(new TestRunDefectBean(issueManager.getIssueObject(key)));
        }

        // Attachments belong to the step definition and are empty when the result has no step.
        // Evidences are read from the result itself.
        final List<AttachmentBean> attachments = ts != null ?
                attachmentBeanFactory.getStepAttachments(ts) : Collections.<AttachmentBean>emptyList();
        final List<AttachmentBean> evidences = attachmentBeanFactory.getStepEvidences(tsr);

        Issue testIssue = issueManager.getIssueObject(tsr.getTestRun().getTestIssueId());
        // Step, data, expected result and comment are each rendered through HtmlEscaper with the
        // test issue's render context. The returned bean keeps both the raw text and the rendered
        // form.
        final String t = HtmlEscaper.render(tsm.getStep(), testIssue.getIssueRenderContext());
        final String s = HtmlEscaper.render(tsm.getData(), testIssue.getIssueRenderContext());
        final String r = HtmlEscaper.render(tsm.getExpectedResult(), testIssue.getIssueRenderContext());
        final String c = HtmlEscaper.render(tsr.getComment(), testIssue.getIssueRenderContext());

        return new TestStepResultWikiBean(tsr.getID(), tsm.getIndex(), new WikiFieldBean(tsm.getStep(), t),
                new WikiFieldBean(tsm.getData(), s), new WikiFieldBean(tsm.getExpectedResult(), r),
                statusName, new WikiFieldBean(tsr.getComment(), c), defects, attachments, evidences);
    }

    /**
     * An unknown status id yields an empty name, as for run statuses.
     */
    private String getStepStatusName(int statusId) {
        return Optional.ofNullable(testStepStatusManager.findStepStatus(statusId))
                .map(stepStatus -> stepStatus.getName()).orElse("");
    }

}
