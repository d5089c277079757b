package com.soldara.raven.export.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.TestSetStatusCustomField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.bean.RequirementStatusBean;
import com.soldara.raven.customfield.bean.RequirementStatusBeanFactory;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.export.beans.TestRunEntryBeanFactory;
import com.soldara.raven.export.beans.TestRunStatusWrapperBean;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;
import com.soldara.raven.export.service.TestRunExportService;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.RequirementStatusCount;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunExportServiceImpl implements TestRunExportService {

    private static Logger LOG = LoggerFactory.getLogger(TestRunExportServiceImpl.class);

    private final TestRunEntryBeanFactory beanFactory;
    private final RavenConfiguration config;
    private final StatusBundleContextResolver statusBundleContextResolver;
    private final RequirementStatusBeanFactory requirementStatusBeanFactory;
    private final RequirementService requirementService;
    private final IssueManager issueManager;
    private final TestRunManager testRunManager;
    private final ActiveObjects ao;

    public TestRunExportServiceImpl(TestRunEntryBeanFactory factory,
                                    RavenConfiguration config,
                                    final StatusBundleContextResolver statusBundleContextResolver,
                                    final RequirementStatusBeanFactory requirementStatusBeanFactory,
                                    final RequirementService requirementService,
                                    final IssueManager issueManager,
                                    final TestRunManager testRunManager,
                                    final ActiveObjects ao) {
        this.beanFactory = factory;
        this.config = config;
        this.statusBundleContextResolver = statusBundleContextResolver;
        this.requirementStatusBeanFactory = requirementStatusBeanFactory;
        this.requirementService = requirementService;
        this.issueManager = issueManager;
        this.testRunManager = testRunManager;
        this.ao = ao;
    }

    @Override
    @Deprecated
    public TestRunStatusWrapperBean getTestRunsFromTestExecution(Issue testExecution) {
        return getTestRunsFromTestExecution(testExecution, TestRunEntryBeanBuilder.ALL);
    }

    @Override
    public TestRunStatusWrapperBean getTestRunsFromTestExecution(Issue testExecution, TestRunEntryBeanBuilder builder) {
        List<TestRunEntryBean> testRunEntryBeanList = getTestRunEntries(testExecution, builder);
        ExecStatusBarBean testExecutionStatus = getTestExecutionStatusBar(testExecution);
        return new TestRunStatusWrapperBean(testRunEntryBeanList, testExecutionStatus);
    }

    @Override
    public ExecStatusBarBean getTestExecutionStatusBar(Issue testExecution) {
        return beanFactory.createTestExecStatusBean(testExecution);
    }

    @Override
    @Deprecated
    public List<TestRunEntryBean> getTestRunEntries(Issue testExecution) {
        return getTestRunEntries(testExecution, TestRunEntryBeanBuilder.ALL);
    }

    @Override
    public List<TestRunEntryBean> getTestRunEntries(Issue testExecution, TestRunEntryBeanBuilder builder) {
        return exportTestRunIssueDefinition(testExecution, builder);
    }

    @Override
    @Deprecated
    public List<TestRunEntryBean> getTestRunsFromTest(Issue test) {
        return getTestRunsFromTest(test, TestRunEntryBeanBuilder.ALL);
    }

    @Override
    public List<TestRunEntryBean> getTestRunsFromTest(Issue test, TestRunEntryBeanBuilder builder) {
        return exportTestRunIssueDefinition(test, builder);
    }

    @Override
    @Deprecated
    public List<TestRunEntryBean> exportTestRunIssueDefinition(Issue testIssue) {
        return exportTestRunIssueDefinition(testIssue, TestRunEntryBeanBuilder.ALL);
    }

    @Override
    public List<TestRunEntryBean> exportTestRunIssueDefinition(Issue testIssue, TestRunEntryBeanBuilder builder) {
        return beanFactory.createTestExecEntryBeans(testIssue, builder);
    }

    @Override
    public String getCSVString(List<TestRunEntryBean> testExecutionEntryBeans, Issue testSetIssue) {
        StringBuilder csvBuilder = new StringBuilder();
        // Fields are separated by semicolons, while values inside one field (defect keys, evidence
        // links) are joined with commas. Each row below repeats the columns of this header, in the
        // same order.
        csvBuilder.append("Test Key; Test Execution Key; Executed By; Assignee; " +
                "Start; Finish; Defects issues keys; Evidences JIRA links; Comment; Status");

        for (TestRunEntryBean execEntryBean : testExecutionEntryBeans) {
            csvBuilder.append("\n")
                    .append(execEntryBean.getTestKey())
                    .append(";")
                    .append(execEntryBean.getTestExecutionKey())
                    .append(";")
                    .append(execEntryBean.getExecBy())
                    .append(";")
                    .append(execEntryBean.getAssignee())
                    .append(";")
                    .append(execEntryBean.getStart())
                    .append(";")
                    .append(execEntryBean.getFinish())
                    .append(";");



            List<TestRunDefectBean> stepDefects = execEntryBean.getTestStepDefects();
            if (stepDefects != null && stepDefects.size() > 0) {
                TestRunDefectBean tmp = null;
                // Step defect keys come first, with a comma between keys and none before the
                // first. For example, keys are written as "A-1,A-2".
                for (int i = 0; i < execEntryBean.getTestStepDefects().size(); i++) {
                    if (i > 0) {
                        csvBuilder.append(",");
                    }
                    tmp = execEntryBean.getTestStepDefects().get(i);
                    csvBuilder.append(tmp.getKey());
                }
            }else{
                csvBuilder.append("");
            }
            if (execEntryBean.getExecutionDefectKeys() != null && !execEntryBean.getExecutionDefectKeys().isEmpty()) {
                // This comma is written only when step defect keys were written just before. It
                // keeps the column free of a leading comma: execution key B-3 after step keys
                // gives "A-1,A-2,B-3", and alone gives "B-3".
                if (stepDefects != null && stepDefects.size() > 0) {
                    csvBuilder.append(",");
                }
                String tmp = null;
                for (int i = 0; i < execEntryBean.getExecutionDefectKeys().size(); i++) {
                    if (i > 0) {
                        csvBuilder.append(",");
                    }
                    tmp = execEntryBean.getExecutionDefectKeys().get(i);
                    csvBuilder.append(tmp);
                }

            }
            csvBuilder.append(";");

            // Execution evidences are listed before test step evidences, in one comma-separated
            // column. The addAll calls need both getters to return non-null collections.
            List<AttachmentBean> evidences = new ArrayList<AttachmentBean>();
            evidences.addAll(execEntryBean.getExecutionEvidences());
            evidences.addAll(execEntryBean.getTestStepsEvidences());
            csvBuilder
                    .append(getAttachmentsLinks(evidences, ","))
                    .append(";");

            // The comment is quoted after its own quotes are escaped, so semicolons or newlines
            // inside it stay within a single field.
            csvBuilder
                    .append(TextUtils.wrapInQuotes(TextUtils.escapeQuotes(execEntryBean.getComment())))
                    .append(";");
            // Each row ends with a semicolon after the status, unlike the header line. getStatus()
            // must be non-null here.
            csvBuilder.append(execEntryBean.getStatus().getName())
                    .append(";");
        }
        return csvBuilder.toString();
    }

    /**
     * Joins the file URLs with sep between them and no leading or trailing separator. A null or
     * empty list gives an empty string.
     */
    private String getAttachmentsLinks(List<AttachmentBean> attachments, String sep) {
        StringBuilder csvAttachments = new StringBuilder();
        if (attachments != null && attachments.size() > 0) {
            AttachmentBean tmp = null;
            for (int i = 0; i < attachments.size(); i++) {
                tmp = attachments.get(i);
                if (i > 0) {
                    csvAttachments.append(sep);
                }
                csvAttachments.append(tmp.getFileURL());
            }
        }
        return csvAttachments.toString();
    }

    @Override
    public ExecStatusBarBean getTestSetStatus(Issue issue) {
        final CustomField cf = CustomFieldUtil.getCustomField(CustomFieldKey.TESTSET_STATUS);
        final ExecStatusBarBean beanCf;
        // When the Test Set status field is not present, EMPTY is returned, and EMPTY also
        // replaces a null loaded value, so callers never receive null.
        if (cf == null) {
            beanCf = ExecStatusBarBean.EMPTY;
        } else {
            // Assumes the field's type is TestSetStatusCustomField; any other type throws
            // ClassCastException.
            beanCf = ((TestSetStatusCustomField) cf.getCustomFieldType()).loadValueFromIssue(cf, issue);
        }
        return beanCf != null ? beanCf : ExecStatusBarBean.EMPTY;
    }

    /**
     * The configured value is upper-cased before being matched against the AnalysisGroup constant
     * names. An unknown name is logged and gives null, and a null version then selects the status
     * whose group is null.
     */
    private Version getTestRunStatusCFVersion(final Issue issue) {
        try {
            final AnalysisGroup version = AnalysisGroup.valueOf(config.getTestRunStatusVersion()
                    .toUpperCase());

            return version.resolveVersion(issue);
        } catch (IllegalArgumentException e) {
            LOG.error("Error parsing TestRunStatusVersion property value from database", e);
            return null;
        }
    }

    @Override
    public String getTestRunStatus(final Issue issue) {
        final CustomField cf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        final Version statusVersion = getTestRunStatusCFVersion(issue);
        // cf is used without a null check, so the TEST_RUN_STATUS field has to exist.
        return getValueForVersion(issue, statusVersion, cf).toString();
    }

    @Override
    public String getRequirementStatus(Issue issue) {
        List<RequirementStatusBean> statusList = createRequirementStatusBarBean(issue, CustomFieldUtil.getCustomField(CustomFieldKey.REQUIREMENT_GROUP_TEST_STATUS));

        return statusList.stream().map(s -> s.toString()).collect(Collectors.joining(", "));
    }

    private TestRunStatusBean getValueForVersion(final Issue issue, final Version statusVersion, final CustomField cf) {
        final TestStatusCustomFieldValue testStatusCFValue = (TestStatusCustomFieldValue) cf.getValue(issue);
        if(testStatusCFValue == null) {
            return new TestRunStatusBean(NativeTestRunStatus.TODO, statusVersion);
        } else {
            final String versionName = (statusVersion == null) ? null : statusVersion.getName();
            return Arrays.stream(testStatusCFValue.getStatuses())
                    .filter(e -> Objects.equals(e.getGroup(), versionName))
                    .findFirst()
                    .map(e -> new TestRunStatusBean(statusBundleContextResolver.resolveTestRunStatusOf(e), statusVersion))
                    .orElse(new TestRunStatusBean(NativeTestRunStatus.TODO, statusVersion));
        }
    }

    /**
     * A null field value gives an immutable empty list, and an empty value gives a new mutable
     * empty list. Entries keep the order stored on the issue.
     */
    public List<RequirementStatusBean> createRequirementStatusBarBean(Issue issue, CustomField customFieldsTestStatus) {
        List<RequirementStatusBean> statusList = new ArrayList<>();

        List<RequirementStatusCount> statusFromIssue = (List<RequirementStatusCount>) customFieldsTestStatus
                .getValue(issue);
        
        if (statusFromIssue != null) {
            if (!statusFromIssue.isEmpty()) {
                RequirementStatusBean statusBean;
                for (RequirementStatusCount status : statusFromIssue) {
                    statusBean = requirementStatusBeanFactory.createBean(status);
                    statusList.add(statusBean);
                }
            }
        } else {
            statusList = Collections.emptyList();
        }

        return statusList;
    }

    @Override
    public boolean isRequirement(Issue issue) {
        return requirementService.isRequirementIssue(issue);
    }


    @Override
    public TestRunEntryBean getTestRun(Issue issue, Issue testKey) {
        final TestRunAdapter testRun = new TestRunAdapter(testRunManager.findTestRun(issue, testKey), testKey, issue);
        return beanFactory.convertTestRunAdaptersToTestRunEntryBean(testRun);
    }

    @Override
    public List<TestRunEntryBean> getTestPlanTestTestsRuns(Set<Issue> tests, Issue testPlan) {

        // Rejects a null plan and any null element of tests. A null tests set itself throws
        // NullPointerException.
        if (Objects.isNull(testPlan) || tests.contains(null)) {
            throw new IllegalArgumentException("Test Plan or Tests issue are null");
        }

        // A raw List is used because the element type returned by MutualTestPlansUtil is passed
        // straight to the bean factory.
        final List testRuns = MutualTestPlansUtil.getTestRuns(ao, issueManager, testRunManager, tests, testPlan.getId());
        return beanFactory.createTestRunEntryBean(testRuns);
    }

}
