/*
 * Answers key-based lookups for an export integration: tests and plans linked to each other,
 * executions and plans, test step beans, status bars, and which status custom field fits an issue
 * type and a localized title. Each key-based method first loads the issue through IssueManager and
 * returns an empty list, ExecStatusBarBean.EMPTY or an empty result when the key does not resolve.
 * Link lookups use the unarchived variants of RavenIssueLinkManager. The link type fixes which end
 * is read, so the same link answers in both directions. getCustomFieldStatusXray matches the title
 * against four i18n texts and the issue type against the Raven issue types.
 */
package com.soldara.raven.export.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.export.beans.TestPlanTestBeanFactory;
import com.soldara.raven.export.service.XporterIntegrationService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestType;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XporterIntegrationServiceImpl implements XporterIntegrationService {

    /**
     * These are i18n keys, not display text; their localized text is compared case-insensitively
     * with the message passed to getCustomFieldStatusXray.
     */
    private static final String MESSAGE_OVERALL_EXECUTION_STATUS = "view-issue-testexec-tests-section.progressbar.title";
    private static final String MESSAGE_TEST_PLAN_STATUS = "view-issue-testplan-tests-section.progressbar.title";
    private static final String MESSAGE_TEST_SET_EXECUTION_STATUS = "custom-field.name.testset-status";
    private static final String MESSAGE_TEST_RUN_STATUS = "custom-field.name.test-run-status";

    private static final Logger LOG = LoggerFactory.getLogger(XporterIntegrationServiceImpl.class);
    private RavenIssueLinkManager issueLinkManager;
    private IssueManager issueManager;
    private TestPlanTestBeanFactory testPlanTestBeanFactory;
    private ExecutionStatusBeanFactory executionBarBeanFactory;
    private RavenCustomFieldValueProvider valueProvider;
    private AttachmentBeanFactory attachmentBeanFactory;
    private TestStepService testStepService;
    private RavenIssueTypeService ravenIssueTypeService;
    private final I18nHelper i18nHelper;
    private final TestPlanTestsSortHelper testPlanTestsSortHelper;

    public XporterIntegrationServiceImpl(RavenIssueLinkManager issueLinkManager, IssueManager issueManager,
                                         TestPlanTestBeanFactory testPlanTestBeanFactory,
                                         ExecutionStatusBeanFactory executionBarBeanFactory,
                                         RavenCustomFieldValueProvider valueProvider,
                                         AttachmentBeanFactory attachmentBeanFactory,
                                         TestStepService stepService,
                                         RavenIssueTypeService issueTypeService,
                                         I18nHelper i18nHelper,
                                         TestPlanTestsSortHelper testPlanTestsSortHelper) {
        this.issueLinkManager = issueLinkManager;
        this.issueManager = issueManager;
        this.testPlanTestBeanFactory = testPlanTestBeanFactory;
        this.executionBarBeanFactory = executionBarBeanFactory;
        this.valueProvider = valueProvider;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.testStepService = stepService;
        this.ravenIssueTypeService = issueTypeService;
        this.i18nHelper = i18nHelper;
        this.testPlanTestsSortHelper = testPlanTestsSortHelper;
    }


    @Override
    public List<Issue> getTestPlanTests(String testPlanIssueKey) {
        Issue testPlanIssue = issueManager.getIssueObject(testPlanIssueKey);
        if (testPlanIssue == null) {
            return Collections.emptyList();
        } else {
            List<Issue> tests;
            tests = issueLinkManager.getOutwardLinkedUnarchivedIssues(testPlanIssue, RavenIssueLinkType.TESTPLAN_TEST);
            // The linked tests are sorted in place, with the plan key passed to the helper, before
            // the list is returned.
            testPlanTestsSortHelper.sortByKey(tests, testPlanIssue.getKey());
            return tests;
        }
    }

    @Override
    public List<Issue> getTestTestPlans(String testIssueKey) {
        // Reads the TESTPLAN_TEST link from the test's side (inward), so it yields plans; the
        // plan-side read yields tests.
        MutableIssue testIssue = issueManager.getIssueObject(testIssueKey);
        return testIssue == null ? Collections.emptyList() :
                issueLinkManager.getInwardLinkedUnarchivedIssues(testIssue, RavenIssueLinkType.TESTPLAN_TEST);
    }

    @Override
    public List<Issue> getTestPlanTestExecutions(String testPlanIssueKey) {
        // For TESTEXECUTION_TESTPLAN the plan is the inward end, so its inward links are
        // executions. The execution-side read below uses the outward direction to get plans.
        MutableIssue testPlan = issueManager.getIssueObject(testPlanIssueKey);
        return testPlan == null ? Collections.emptyList() :
                issueLinkManager.getInwardLinkedUnarchivedIssues(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
    }

    @Override
    public List<Issue> getTestExecutionTestPlans(String testExecutionIssueKey) {
        MutableIssue testExecution = issueManager.getIssueObject(testExecutionIssueKey);
        return testExecution == null ? Collections.emptyList() :
                issueLinkManager.getOutwardLinkedUnarchivedIssues(testExecution, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
    }

    @Override
    public List<TestPlanTestBean> generateTestPlanTestBeans(String testExecutionIssueKey) {
        // Gives an empty list when the key does not resolve; otherwise the factory builds the
        // beans from the execution.
        MutableIssue testExecution = issueManager.getIssueObject(testExecutionIssueKey);
        return testExecution == null ? Collections.emptyList() :
                testPlanTestBeanFactory.generateXporterTestPlanTestBeans(testExecution);
    }

    @Override
    public ExecStatusBarBean generateExecStatusBarBean(String issueKey) {
        MutableIssue testExecution = issueManager.getIssueObject(issueKey);
        return testExecution == null ? ExecStatusBarBean.EMPTY :
                executionBarBeanFactory.createStatusBar(testExecution);
    }

    @Override
    public List<TestStepBean> getTestStepBeans(String testIssueKey) {
        // The issue may be null here; isManualTest turns that into an empty list. Null steps are
        // dropped, and each remaining step is paired with its attachment beans. An
        // IllegalArgumentException during retrieval is logged and also gives an empty list.
        MutableIssue testIssue = issueManager.getIssueObject(testIssueKey);
        try {
            if (isManualTest(testIssue)) {
                return testStepService.getIssueTestSteps(testIssue).stream()
                        .filter(Objects::nonNull)
                        .map(this::createTestStepBean)
                        .collect(Collectors.toList());
            }
        } catch(IllegalArgumentException ex) {
            LOG.error("Error while generating Test Step beans: {}", ex.getMessage(), ex);
        }
        return Collections.emptyList();
    }

    private TestStepBean createTestStepBean(TestStep step) {
        return new TestStepBean(step, attachmentBeanFactory.getBeansForTestStep(step));
    }

    private boolean isManualTest(Issue issue) {
        // Objects.equals is used, so a null test kind counts as not manual rather than failing.
        return issue != null &&
                Objects.equals(valueProvider.getTestKind(issue), TestType.MANUAL);
    }

    /**
     * True only when the Raven issue type resolves to a Jira issue type whose id equals id; an
     * unresolved type gives false.
     */
    private boolean isCustomFieldDifferentNull(String id, RavenIssueType issueType) {
        return Optional.ofNullable(ravenIssueTypeService.getIssueType(issueType))
                .map(IssueConstant::getId)
                .filter(identifier -> identifier.equals(id))
                .isPresent();
    }

    /**
     * True when the message matches none of the four localized titles, compared without regard to
     * case.
     */
    private boolean isNotSupported(String message) {
        return
                !StringUtils.equalsIgnoreCase(message, i18nHelper.getText(MESSAGE_TEST_PLAN_STATUS))
                        && !StringUtils.equalsIgnoreCase(message, i18nHelper.getText(MESSAGE_OVERALL_EXECUTION_STATUS))
                        && !StringUtils.equalsIgnoreCase(message, i18nHelper.getText(MESSAGE_TEST_RUN_STATUS))
                        && !StringUtils.equalsIgnoreCase(message, i18nHelper.getText(MESSAGE_TEST_SET_EXECUTION_STATUS));
    }

    private boolean isIssueAndMessageSameType(String message, String key) {
        return StringUtils.equalsIgnoreCase(message, i18nHelper.getText(key));
    }

    @Override
    public Optional<CustomField> getCustomFieldStatusXray(IssueType issueType, String message) {
        // Unsupported titles leave before any issue type lookup.
        if (isNotSupported(message)) {
            return Optional.empty();
        }

        // Each branch needs both the issue type and the title to match. Example: a Test Execution
        // type with the overall execution title returns the TESTEXEC_STATUS field, while a Test
        // type with the test plan title matches no branch and gives an empty result. ofNullable
        // covers a field that CustomFieldUtil cannot find.
        String id = issueType.getId();
        if (isCustomFieldDifferentNull(id , RavenIssueType.TEST) && isIssueAndMessageSameType(message,MESSAGE_TEST_RUN_STATUS)) {
            return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS));
        } else if (isCustomFieldDifferentNull(id , RavenIssueType.TESTEXECUTION) && isIssueAndMessageSameType(message,MESSAGE_OVERALL_EXECUTION_STATUS)) {
            return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_STATUS));
        } else if (isCustomFieldDifferentNull(id , RavenIssueType.TESTPLAN) && isIssueAndMessageSameType(message,MESSAGE_TEST_PLAN_STATUS)) {
            return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTPLAN_STATUS));
        } else if (isCustomFieldDifferentNull(id, RavenIssueType.TESTSET) && isIssueAndMessageSameType(message, MESSAGE_TEST_SET_EXECUTION_STATUS)) {
            return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_STATUS));
        }

        return Optional.empty();
    }

}
