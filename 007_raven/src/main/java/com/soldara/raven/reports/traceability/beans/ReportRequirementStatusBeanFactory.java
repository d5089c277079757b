/*
 * Builds the report bean for one requirement and its tests from a prepared status count. It loads
 * the requirement issue and its non-archived tests, and maps each test to its linked defects. Each
 * test then becomes a test bean, and the scope decides where its status comes from: a test plan
 * scope filters tests by coverage and reads status from the plan, while any other scope reads the
 * test run status custom field for the version and environment. Tests and defects the user cannot
 * browse become not-allowed beans. Sub-requirement counts are turned into nested beans through the
 * same method.
 */
package com.soldara.raven.reports.traceability.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.customfield.TestRunStatusCustomField;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestCoverageService;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;

@RavenComponent
public class ReportRequirementStatusBeanFactory {
    private final IssueManager issueManager;
    private final RequirementService requirementService;
    private final DefectService defectService;
    private final TestCoverageService testCoverageService;
    private final TestStatusHelper testStatusHelper;
    private final PermissionService permissionService;

    public ReportRequirementStatusBeanFactory(final IssueManager issueManager,
                                              final RequirementService requirementService,
                                              final DefectService defectService,
                                              final TestCoverageService testCoverageService,
                                              final TestStatusHelper testStatusHelper,
                                              final PermissionService permissionService) {
        this.issueManager = issueManager;
        this.requirementService = requirementService;
        this.defectService = defectService;
        this.testCoverageService = testCoverageService;
        this.testStatusHelper = testStatusHelper;
        this.permissionService = permissionService;
    }

    /**
     * The ok, nok and notRun numbers come from the caller rather than from statusCount, and the
     * same three values are handed unchanged to every nested sub-requirement bean.
     */
    public ReportRequirementStatusBean createStatusBean(final ReportRequirementStatusCount statusCount,
                                                        final int ok,
                                                        final int nok,
                                                        final int notRun,
                                                        final Version version,
                                                        final TestEnvironment environment,
                                                        final RequirementScope scope,
                                                        final boolean isSubRequirement) {
        final MutableIssue reqIssue = issueManager.getIssueObject(statusCount.getReqIssueId());

        // Defects are looked up for every non-archived test before any scope filtering, so tests
        // later filtered out still cost a defect lookup.
        final List<Issue> requirementTests = findRequirementTests(reqIssue);
        // Collectors.toMap rejects duplicate keys and null values, so each test must appear once
        // in the list and getLinkedDefects must return a non-null set.
        final Map<Issue, Set<Issue>> testDefects = mapDefectsByTest(requirementTests);
        final List<ReportTestIssueBean> reportTestIssueBeans =
                collectTestIssueBeans(scope, requirementTests, testDefects, environment, version);
        final ReportRequirementStatusBean ret
                = new ReportRequirementStatusBean(statusCount, statusCount.getScopeName(), reportTestIssueBeans, ok, nok,
                notRun, reqIssue);

        // Only a top-level call expands sub-requirements, and an empty or null list leaves the
        // sub-requirement bean unset.
        if (!isSubRequirement && CollectionUtils.isNotEmpty(statusCount.getSubRequirements())) {
            ret.setSubRequirementsStatusBean(statusCount.getSubRequirements().stream()
                    .map(src -> createStatusBeanIfAllowed(src, ok, nok, notRun, version, environment, scope))
                    .collect(Collectors.toList()));
        }

        return ret;
    }
    
    private ReportRequirementStatusBean createStatusBeanIfAllowed(final ReportRequirementStatusCount statusCount,
                                                        final int ok,
                                                        final int nok,
                                                        final int notRun,
                                                        final Version version,
                                                        final TestEnvironment environment,
                                                        final RequirementScope scope) {
        // A count flagged not allowed yields a not-allowed bean without loading its issue. An
        // allowed one recurses with isSubRequirement false, so its own sub-requirements are
        // expanded too, and recursion stops at counts with no sub-requirements.
        return statusCount.isAllowed()
                ? createStatusBean(statusCount, ok, nok, notRun, version, environment, scope, false)
                : ReportRequirementStatusBean.createNotAllowed();
    }

    private List<ReportTestIssueBean> collectTestIssueBeans(final RequirementScope scope,
                                                            final List<Issue> requirementTests,
                                                            final Map<Issue, Set<Issue>> testToDefects,
                                                            final TestEnvironment env,
                                                            final Version version) {
        // The scope's runtime type picks the path: a test plan scope ignores the version and uses
        // the plan, and every other scope keeps all tests and uses the version.
        return (scope instanceof TestPlanScope)
                ? createScopedTestIssueBeans(scope, requirementTests, testToDefects, env, ((TestPlanScope)scope).getTestPlan())
                : createTestIssueBeans(requirementTests, testToDefects, env, version);
    }

    private List<ReportTestIssueBean> createTestIssueBeans(final List<Issue> requirementTests,
                                                           final Map<Issue, Set<Issue>> testToDefects,
                                                           final TestEnvironment env, final Version version) {
        // Produces exactly one bean per test in list order, including not-allowed beans for tests
        // the user cannot browse.
        return requirementTests
                .stream()
                .map(test -> createTestIssueBean(test, testToDefects.get(test), version, env))
                .collect(Collectors.toList());
    }

    /**
     * The scoped path checks browse permission on the test itself as well as on its defects.
     */
    private List<ReportTestIssueBean> createScopedTestIssueBeans(final RequirementScope scope,
                                                                 final List<Issue> requirementTests,
                                                                 final Map<Issue, Set<Issue>> testToDefects,
                                                                 final TestEnvironment env,
                                                                 final Issue testPlan) {
        // Scope filtering runs before the browse check, so out-of-scope tests are dropped
        // entirely, while hidden in-scope tests still leave an empty bean.
        return requirementTests
                .stream()
                .filter(test -> matchesScope(test, scope))
                .map(test -> createTestIssueBeanWithStatus(test, testPlan, testToDefects.get(test), env))
                .collect(Collectors.toList());
    }

    private boolean matchesScope(final Issue test, final RequirementScope scope) {
        return testCoverageService.isTestInScope(test, scope);
    }

    private List<Issue> findRequirementTests(final Issue reqIssue) {
        return requirementService.getNotArchivedRequirementTests(reqIssue);
    }

    private Map<Issue, Set<Issue>> mapDefectsByTest(final List<Issue> requirementTests) {
        return requirementTests
                .stream()
                .collect(Collectors.toMap(Function.identity(), defectService::getLinkedDefects));
    }

    private ReportTestIssueBean createTestIssueBeanWithStatus(final Issue test,
                                                              final Issue testPlan,
                                                              @Nullable final Set<Issue> defects,
                                                              final TestEnvironment env) {
        // An unbrowsable test still produces an entry, so the list keeps one bean per test without
        // exposing its fields or defects.
        if (!permissionService.canBrowseIssue(test)) {
            return new ReportTestIssueBean();
        }

        final Set<TestRunDefectTraceabilityBean> testDefects = getDefectTraceabilityBeans(defects);
        // Status is resolved for this test inside the given test plan and environment, not from
        // the custom field used on the unscoped path.
        final TestRunStatus status = testStatusHelper.getStatusInTestPlan(testPlan, test, env);

        return new ReportTestIssueBean(
                test.getId(),
                test.getKey(),
                test.getSummary(),
                test.getDescription(),
                "",
                toStatusBean(status),
                test.getStatus().getName(),
                test.getStatus().getStatusCategory().getColorName(),
                testDefects);
    }

    private ReportTestIssueBean createTestIssueBean(final Issue test,
                                                    @Nullable final Set<Issue> defects,
                                                    final Version version,
                                                    final TestEnvironment env) {
        // Same browse rule as the scoped path: a hidden test yields an empty bean and its defects
        // are never converted.
        if (!permissionService.canBrowseIssue(test)) {
            return new ReportTestIssueBean();
        }

        final Set<TestRunDefectTraceabilityBean> testDefects = getDefectTraceabilityBeans(defects);

        return new ReportTestIssueBean(
                test.getId(),
                test.getKey(),
                test.getSummary(),
                test.getDescription(),
                "",
                getTestRunStatusBean(test, version, env),
                test.getStatus().getName(),
                test.getStatus().getStatusCategory().getColorName(),
                testDefects);
    }

    private Set<TestRunDefectTraceabilityBean> getDefectTraceabilityBeans(
            @Nullable final Set<Issue> defects) {
        // A test with no map entry gets an empty defect set instead of a null.
        return Optional.ofNullable(defects)
                .map(this::toDefectTraceabilityBeans)
                .orElseGet(Collections::emptySet);
    }

    private Set<TestRunDefectTraceabilityBean> toDefectTraceabilityBeans(final Set<Issue> defects) {
        // Defects are split by browse permission and each group is converted separately. For
        // example, defects A (browsable) and B, C (not browsable) group as {true: [A], false: [B,
        // C]}, giving one full bean for A and one not-allowed bean each for B and C, all merged
        // into one set.
        return defects.stream()
                .collect(Collectors.groupingBy(permissionService::canBrowseIssue))
                .entrySet().stream()
                .flatMap(entry -> streamDefectTraceabilityBeans(entry.getValue(), entry.getKey()))
                .collect(Collectors.toSet());
    }

    private Stream<TestRunDefectTraceabilityBean> streamDefectTraceabilityBeans(
            final List<Issue> defects,
            final Boolean isAllowed) {
        // The map key is the permission result for every defect in this group.
        return isAllowed
                ? streamLinkedDefectBeans(defects)
                : streamNotAllowedDefectBeans(defects);
    }

    private Stream<TestRunDefectTraceabilityBean> streamLinkedDefectBeans(final List<Issue> defects) {
        return defects.stream()
                .map(TestRunDefectTraceabilityBean::new);
    }

    private Stream<TestRunDefectTraceabilityBean> streamNotAllowedDefectBeans(final List<Issue> defects) {
        return defects.stream()
                .map(defect -> TestRunDefectTraceabilityBean.createNotAllowed());
    }

    private TestRunStatusBean getTestRunStatusBean(final Issue test,
                                                   final Version version,
                                                   final TestEnvironment env) {
        final CustomField testRunStatusCustomField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);

        if (testRunStatusCustomField == null) {
            return new TestRunStatusBean(NativeTestRunStatus.TODO);

        }
        // Both casts assume the field's type is the test run status type and its stored value is a
        // test status value. Anything else throws ClassCastException here.
        return ((TestRunStatusCustomField) testRunStatusCustomField.getCustomFieldType())
                .createBeanForVersionAndEnvironment(
                        (TestStatusCustomFieldValue) testRunStatusCustomField.getValue(test),
                        version,
                        env);
    }

    private TestRunStatusBean toStatusBean(final TestRunStatus status) {
        return TestRunStatusBean.createBean(status);
    }
}
