/*
 * Checks an import of test execution results before anything is stored, and returns a Jira
 * ErrorCollection that is empty when the import is acceptable. validate runs its stages in a fixed
 * order: the info user and the optional target execution issue, then the info start and finish
 * dates, then the project key with the create permission, then each test run. It returns at the
 * first stage that reports errors, so each later stage can assume the earlier ones passed. Inside
 * one test run, by contrast, every check runs and all of their errors are collected, and custom
 * fields are checked only when the TEST_RUN_CUSTOM_FIELDS capability is requested. Messages come
 * from i18nHelper keys, and several checks depend on the currently logged-in user.
 */
package com.soldara.raven.service.executionresult.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.Maps;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestExecutionInfoBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.execution.TestStepResultBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own beyond the injected collaborators and the shared empty
 * NO_ERRORS collection. The per-run permission cache is a local map.
 */
public class BeanValidatorServiceImpl implements BeanValidatorService {

    /**
     * Shared empty collection returned by the helpers below when their check passes. Every caller
     * in this class only merges it into its own collection with addErrorCollection, so it is never
     * written to and stays empty.
     */
    private static final ErrorCollection NO_ERRORS = new SimpleErrorCollection();

    private final Logger log = LoggerFactory.getLogger(BeanValidatorServiceImpl.class);

    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final TestStatusManager testStatusManager;
    private final TestStepStatusManager testStepStatusManager;
    private final TestRunService testRunService;
    private final TestRunCustomFieldConfigurationService testRunCustomFieldConfigurationService;
    private final RavenFieldManager ravenFieldManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final PermissionService permissionService;
    private final PermissionManager permissionManager;
    private final IssueLinkManager issueLinkManager;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final I18nHelper i18nHelper;
    private final TestVersionManager testVersionManager;
    private final EnterpriseService enterpriseService;

    public BeanValidatorServiceImpl(final IssueManager issueManager,
                                    final ProjectManager projectManager,
                                    final TestStepStatusManager testStepStatusManager,
                                    final TestRunService testRunService,
                                    final TestStatusManager testStatusManager,
                                    final TestRunCustomFieldConfigurationService testRunCustomFieldConfigurationService,
                                    final RavenFieldManager ravenFieldManager,
                                    final RavenIssueTypeService ravenIssueTypeService,
                                    final PermissionService permissionService,
                                    final PermissionManager permissionManager,
                                    final IssueLinkManager issueLinkManager,
                                    final ArchivableEntityFilter archivableEntityFilter,
                                    final I18nHelper i18nHelper,
                                    final TestVersionManager testVersionManager,
                                    final EnterpriseService enterpriseService) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.testStepStatusManager = testStepStatusManager;
        this.testRunService = testRunService;
        this.testStatusManager = testStatusManager;
        this.testRunCustomFieldConfigurationService = testRunCustomFieldConfigurationService;
        this.ravenFieldManager = ravenFieldManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.permissionService = permissionService;
        this.permissionManager = permissionManager;
        this.issueLinkManager = issueLinkManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.i18nHelper = i18nHelper;
        this.testVersionManager = testVersionManager;
        this.enterpriseService = enterpriseService;
    }

    /**
     * Every stage short-circuits, so a caller sees errors from one stage only. A null info skips
     * both the info user check and the date checks, and a null tests list skips per-run validation
     * entirely.
     */
    @Override
    public ErrorCollection validate(ImportRequest request,
                                    ExecutionResultBean bean,
                                    @NotNull EnumSet<BeanValidatorService.Capability> capabilities) {
        // A missing info or user becomes null, and validateUser treats null as nothing to check.
        ErrorCollection executionContextErrors = validateExecutionContext(
                request,
                Optional.ofNullable(bean.getInfo()).map(TestExecutionInfoBean::getUser).orElse(null));
        if (executionContextErrors.hasAnyErrors()) {
            return executionContextErrors;
        }

        if (bean.getInfo() != null) {
            ErrorCollection infoErrors = validateInfoDates(bean.getInfo());
            if (infoErrors.hasAnyErrors()) {
                return infoErrors;
            }
        }

        // The project key checked here is passed again to validateTests, which resolves the
        // project for every run.
        ErrorCollection projectErrors = validateProject(request.getProjectKey());
        if (projectErrors.hasAnyErrors()) {
            return projectErrors;
        }

        if (bean.getTests() != null) {
            ErrorCollection testsErrors = validateTests(bean.getTests(), request.getProjectKey(), capabilities);
            if (testsErrors.hasAnyErrors()) {
                return testsErrors;
            }
        }

        return new SimpleErrorCollection();
    }

    /**
     * The user is checked first and ends the check on failure. The execution issue is looked up
     * only when the request names one; without a key the context is accepted after the user check.
     */
    private ErrorCollection validateExecutionContext(ImportRequest request, String assignee) {
        final ErrorCollection errors = new SimpleErrorCollection();

        errors.addErrorCollection(validateUser(assignee, request.getProjectKey()));
        if (errors.hasAnyErrors()) return errors;

        if (request.getTestExecutionKey() == null) return errors;

        OperationResult<Issue> execution = validateExecutionIssue(request.getTestExecutionKey());
        // The lookup's failure text becomes a single VALIDATION_FAILED message.
        if (execution.failed()) {
            errors.addErrorMessage(execution.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            return errors;
        }

        return errors;
    }

    /**
     * Runs four checks in order and stops at the first failure: the issue exists, has the
     * execution issue type, is not archived, and the current user has execution permission on it.
     * The permission message also shows the logged-in user's display name, which throws
     * IllegalStateException when no user is logged in.
     */
    private OperationResult<Issue> validateExecutionIssue(String executionKey) {
        MutableIssue executionIssue = issueManager.getIssueObject(executionKey);

        if (executionIssue == null)
            return OperationResult.fail(i18nHelper.getText("import-exec-results.error.key-not-found", executionKey));
        if (!ravenIssueTypeService.isExecutionIssue(executionIssue))
            return OperationResult.fail(i18nHelper.getText("import-exec-results.error.key-not-type-execution", executionKey));
        if (archivableEntityFilter.isArchived(executionIssue))
            return OperationResult.fail(i18nHelper.getText("import-exec-results.error.archived-test-execution", executionKey));
        if (!permissionService.hasTestExecutionPermission(executionIssue))
            return OperationResult.fail(i18nHelper.getText("import-exec-results.error.test-key-not-allowed-for-user", getLoggedInUserName(), executionKey));

        return OperationResult.success(executionIssue);
    }

    /**
     * Each date is optional, and a null string counts as absent rather than invalid. The order
     * check runs only when both dates parse. An invalid start date is reported without the finish
     * date ever being parsed.
     */
    private ErrorCollection validateInfoDates(TestExecutionInfoBean info) {
        final ErrorCollection errors = new SimpleErrorCollection();

        Optional<DateTime> startDate;
        Optional<DateTime> finishDate;

        OperationResult<DateTime> startDateOperation = parseStartDate(info.getStartDate());
        if (startDateOperation.failed()) {
            errors.addErrorMessage(startDateOperation.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            return errors;
        } else {
            // A missing date comes back as a success holding null, hence ofNullable rather than
            // of.
            startDate = Optional.ofNullable(startDateOperation.get());
        }

        OperationResult<DateTime> finishDateOperation = parseFinishDate(info.getFinishDate());
        if (finishDateOperation.failed()) {
            errors.addErrorMessage(finishDateOperation.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            return errors;
        } else {
            finishDate = Optional.ofNullable(finishDateOperation.get());
        }

        if (startDate.isPresent() && finishDate.isPresent()) {
            OperationResult validateDateSpan = validateDateSpan(startDate.get(), finishDate.get());

            if (validateDateSpan.failed()) {
                errors.addErrorMessage(validateDateSpan.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
                return errors;
            }
        }

        return errors;
    }

    /**
     * Null input succeeds with a null value. Text that parseDate cannot turn into a DateTime fails
     * with the start-date message.
     */
    private OperationResult<DateTime> parseStartDate(String startDateString) {
        if (startDateString == null) {
            return OperationResult.success(null);
        }

        return parseDate(startDateString)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail(i18nHelper.getText("import-exec-results.error.invalid-start-date")));
    }

    /**
     * Same rule as parseStartDate, but with the finish-date message key.
     */
    private OperationResult<DateTime> parseFinishDate(String finishDateString) {
        if (finishDateString == null) {
            return OperationResult.success(null);
        }

        return parseDate(finishDateString)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail(i18nHelper.getText("common-finish-date.not-valid")));
    }

    /**
     * isBefore is strict, so equal start and finish instants pass, while a finish one second
     * before the start fails.
     */
    private OperationResult<Boolean> validateDateSpan(DateTime startDate, DateTime finishDate) {
        if (finishDate.isBefore(startDate))
            return OperationResult.fail(i18nHelper.getText("import-exec-results.error.invalid-date-span"));
        return OperationResult.success(Boolean.TRUE);
    }

    /**
     * The formatter's IllegalArgumentException becomes an empty Optional. A null formatter
     * instance, or a null parse result, also gives empty, because map drops nulls. Callers treat
     * every empty result as invalid text.
     */
    private Optional<DateTime> parseDate(String dateString) {
        try {
            return Optional.ofNullable(RavenDateFormatter.getInstance())
                    .map((formatter) -> formatter.parseDate(dateString));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * A null or blank key is rejected before any lookup. The permission check uses the logged-in
     * user, so it throws rather than returning errors when nobody is logged in.
     */
    private ErrorCollection validateProject(String projectKey) {
        final ErrorCollection errors = new SimpleErrorCollection();
        if (StringUtils.isBlank(projectKey)) {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.project-cannot-be-null"), ErrorCollection.Reason.VALIDATION_FAILED);
            return errors;
        }

        Project project = ProjectUtil.getProject(projectKey);

        // 11 is the legacy id of the "create issues" project permission
        if (!permissionManager.hasPermission(11, project, getLoggedInUser())) {
            errors.addErrorMessage(i18nHelper.getText("import-exec-results.error.user-not-allowed-to-create", getLoggedInUserName()), ErrorCollection.Reason.VALIDATION_FAILED);
            return errors;
        }
        return errors;
    }

    /**
     * Runs without a test key are skipped entirely. Each remaining run is validated and its errors
     * are folded into one collection, so problems from all runs are reported together. The project
     * is resolved once and shared by every run.
     */
    private ErrorCollection validateTests(List<TestRunBean> tests, String projectKey, @NotNull EnumSet<BeanValidatorService.Capability> capabilities) {
        Project project = projectManager.getProjectObjByKey(projectKey);
        return tests.stream()
                .filter(test -> test.getTestKey() != null)
                .map(test -> validateTestRun(test, project, capabilities))
                .reduce(new SimpleErrorCollection(), this::mergeErrors);
    }

    /**
     * Adds member into result and hands result back, so the reduce accumulates everything into its
     * starting collection.
     */
    private ErrorCollection mergeErrors(ErrorCollection result, ErrorCollection member) {
        result.addErrorCollection(member);
        return result;
    }

    /**
     * Only a missing test issue ends the check early. After that every check runs and adds its
     * errors, so one run can yield several messages.
     */
    private ErrorCollection validateTestRun(TestRunBean testRun, Project project, EnumSet<BeanValidatorService.Capability> capabilities) {
        final ErrorCollection errors = new SimpleErrorCollection();
        final String testKey = testRun.getTestKey();
        final MutableIssue test = issueManager.getIssueObject(testKey);

        if (test == null)
            return newValidationError(i18nHelper.getText("import-exec-results.error.testkey-not-found", testKey));

        errors.addErrorCollection(validateTestIssue(test));
        errors.addErrorCollection(validateTestVersion(test, testRun));
        errors.addErrorCollection(validateUser(testRun.getAssignee(), project.getKey()));
        errors.addErrorCollection(validateRunStatus(testRun.getStatus()));
        errors.addErrorCollection(validateStepStatuses(testRun.getSteps()));
        errors.addErrorCollection(validateResultStatuses(testRun.getResults()));
        errors.addErrorCollection(validateExampleStatuses(testRun.getExamples()));
        // A fresh cache for each run means a project shared by several requirement keys of this
        // run is permission-checked once. The cache is not shared between runs.
        Map</* project's key */String, /* can edit */Boolean> cacheProjectsWithEditPermission = Maps.newHashMap();
        errors.addErrorCollection(validateRequirements(testRun.getTestInfo(), cacheProjectsWithEditPermission));

        if (capabilities.contains(BeanValidatorService.Capability.TEST_RUN_CUSTOM_FIELDS)) {
            errors.addErrorCollection(validateCustomFields(project, testRun));
            // Required custom fields are enforced only when the status resolves to a final run
            // status. A null status, or one with no matching run status, skips the requirement.
            if (Optional.ofNullable(testRun.getStatus()).flatMap(this::findRunStatus).map(TestRunStatus::isFinal).orElse(Boolean.FALSE)) {
                errors.addErrorCollection(validateRequiredCustomFields(project, testRun));
            }
        }

        return errors;
    }

    /**
     * Version-name checks run first and can end the method. Then version-id checks run: the
     * version must exist, must be the default one unless enterprise mode is on, and must not be
     * archived. When no id is given in enterprise mode, the run must carry a definition that fits
     * its type. The first failing check is returned as the only error.
     */
    private ErrorCollection validateTestVersion(Issue test, TestRunBean testRun) {
        boolean isEnterprise = this.enterpriseService.isXrayEnterprise();
        String versionName = testRun.getTestVersion();
        if (versionName != null) {
            Optional<TestVersion> versionOfTest = testVersionManager.findTestVersion(test, versionName);
            if (!versionOfTest.isPresent()) {
                return newValidationError(i18nHelper.getText("import-results.test-version.not-found", versionName, test.getKey()));
            } else if (isTestRunContentMismatched(testRun)) {
                return newValidationError(i18nHelper.getText("import-results.test-version.type.mismatch"));
            }
        }
        if (testRun.getTestVersionId() != null) {
            Optional<TestVersion> versionOfTest = testVersionManager.findTestVersionById(testRun.getTestVersionId().intValue());
            if (!versionOfTest.isPresent()) {
                return newValidationError(i18nHelper.getText("import-results.test-version.not-found-by-id"));
            }
            if (!versionOfTest.get().getIsDefault() && !isEnterprise) {
                return newValidationError(i18nHelper.getText("import-results.test-version.not-default"));
            }
            if (versionOfTest.get().getIsArchived()) {
                return newValidationError(i18nHelper.getText("import-results.test-version.archived"));
            }
        } else if (isEnterprise && !hasTypeSpecificDefinition(testRun)) {
            return newValidationError(i18nHelper.getText("import-results.test-version.no-definition"));
        }
        return NO_ERRORS;
    }

    /**
     * Flags content foreign to the run's type. For example, a Cucumber run with steps, a Manual
     * run with examples, or a Generic run with examples is a mismatch. Types not listed here never
     * mismatch.
     */
    private boolean isTestRunContentMismatched(TestRunBean testRun) {
        TestType testType = TestType.getKindByLegacyName(testRun.getType());
        switch (testType) {
            case CUCUMBER:
                return hasSteps(testRun) || hasDefinition(testRun);
            case MANUAL:
                return hasExamples(testRun) || hasDefinition(testRun);
            case GENERIC:
            case NONE:
            case OTHER:
                return hasSteps(testRun) || hasExamples(testRun);
            default:
        }
        return false;
    }

    private boolean hasExamples(TestRunBean testRun) {
        return CollectionUtils.isNotEmpty(testRun.getExamples());
    }

    private boolean hasSteps(TestRunBean testRun) {
        return CollectionUtils.isNotEmpty(testRun.getSteps());
    }

    /**
     * A run without test info counts as having no definition.
     */
    private boolean hasDefinition(TestRunBean testRun) {
        if (testRun.getTestInfo() == null) {
            return false;
        }
        return testRun.getTestInfo().getDefinition() != null;
    }

    /**
     * Checks if the import has datatype-specific definition, e.g. scenario + type for Cucumber or steps for Manual
     */
    private boolean hasTypeSpecificDefinition(TestRunBean testRun) {
        TestInfoBean testInfo = testRun.getTestInfo();
        // Missing test info or a missing type counts as no definition, so such a run fails the
        // enterprise check in validateTestVersion.
        if (testInfo == null || testRun.getType() == null) {
            return false;
        }
        TestType testType = TestType.getKindByLegacyName(testRun.getType());
        if (testType == TestType.MANUAL) {
            return CollectionUtils.isNotEmpty(testInfo.getSteps());
        } else if (testType == TestType.CUCUMBER) {
            return testInfo.getScenario() != null && testInfo.getScenarioType() != null;
        } else {
            return testInfo.getDefinition() != null;
        }
    }

    /**
     * A null user name is accepted without checks. An unknown name is reported with the raw value
     * sent. A known user must be allowed to execute tests in the project, and a null key or a
     * project not found by its current key also counts as not allowed.
     */
    private ErrorCollection validateUser(@Nullable final String userFieldValue, @Nullable final String projectKey) {
        final ErrorCollection errors = new SimpleErrorCollection();
        if (userFieldValue != null) {
            Optional<ApplicationUser> user = UserUtil.getUserByName(userFieldValue);
            if (user.isPresent()) {

                boolean isAssociatedWithProjectRole = Optional.ofNullable(projectKey)
                        .map(projectManager::getProjectByCurrentKey)
                        .map(project -> permissionService.canExecuteTests(project, user.get()))
                        .orElse(Boolean.FALSE);

                if (!isAssociatedWithProjectRole) {
                    errors.addErrorMessage(i18nHelper.getText("execute-test-action.user.permission.execute.error", user.get().getDisplayName()),
                            ErrorCollection.Reason.VALIDATION_FAILED);
                }
            } else {
                errors.addErrorMessage(i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.invalid-user", userFieldValue),
                        ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
        return errors;
    }

    /**
     * Stops at the first failing stage. A run with no requirement keys passes. Otherwise issue
     * linking must be enabled, every key must name an existing issue (all unknown keys are listed
     * in one message), and the user must be able to edit each key's project.
     */
    private ErrorCollection validateRequirements(TestInfoBean testInfo, Map<String, Boolean> cacheProjectsWithEditPermission) {
        Set<String> requirementKeys = Optional.ofNullable(testInfo).map(TestInfoBean::getRequirementKeys).orElseGet(Collections::emptySet);
        if (CollectionUtils.isEmpty(requirementKeys)) {
            return NO_ERRORS;
        }

        if (!issueLinkManager.isLinkingEnabled()) {
            return newValidationError(i18nHelper.getText("public-rest-api.issue.error.LinkingDisable.requirement"));
        }

        Set<String> nonExistingIssueKeys = findNonExistingIssueKeys(requirementKeys);
        if (CollectionUtils.isNotEmpty(nonExistingIssueKeys)) {
            String foundNonExistingIssueKeys = String.join(", ", nonExistingIssueKeys);
            return newValidationError(i18nHelper.getText("raven.import-exec-results.invalid-requirement-keys", foundNonExistingIssueKeys));
        }

        Set<String> projectsWithoutEditPermission = findProjectsWithoutEditPermission(cacheProjectsWithEditPermission, requirementKeys);
        if (CollectionUtils.isNotEmpty(projectsWithoutEditPermission)) {
            String errorProjects = String.join(", ", projectsWithoutEditPermission);
            return newValidationError(i18nHelper.getText("raven.import-exec-results.missing-edit-permission-projects", errorProjects));
        }

        return NO_ERRORS;
    }

    @NotNull
    private Set<String> findProjectsWithoutEditPermission(Map<String, Boolean> cacheProjectsWithEditPermission, Set<String> requirementKeys) {
        // The project key is taken as the text before the first '-': "ABC-12" gives "ABC".
        // StringUtils.split drops empty tokens, so a key with no dash is used whole. The
        // intermediate set removes duplicates, so "ABC-1", "ABC-2" and "XYZ-3" lead to two
        // permission checks, ABC and XYZ. computeIfAbsent stores each answer in the run's cache.
        return requirementKeys.stream()
                .map(k -> StringUtils.split(k, '-'))
                .filter(ArrayUtils::isNotEmpty)
                .map(s -> s[0])
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toSet()).stream()
                .filter(pKey -> !cacheProjectsWithEditPermission.computeIfAbsent(pKey, this::checkProjectEditPermission))
                .collect(Collectors.toSet());
    }

    /**
     * A project key with no matching project is logged and treated as not editable, so it appears
     * in the missing-permission message.
     */
    @Nonnull
    private Boolean checkProjectEditPermission(String pKey) {
        Project project = projectManager.getProjectObjByKey(pKey);
        if (project == null) {
            log.error("Project with key '{}' not found", pKey);
            return Boolean.FALSE;
        }
        return permissionService.hasEditPermission(project);
    }

    /**
     * Collecting to a set lists each unknown key once, in no fixed order.
     */
    private Set<String> findNonExistingIssueKeys(Collection<String> requirements) {
        return requirements.stream().filter(this::isNonExistingIssueKey).collect(Collectors.toSet());
    }

    /**
     * A lookup failure is logged and the key is treated as existing, so it is left out of the
     * unknown-keys message.
     */
    private boolean isNonExistingIssueKey(String requirementKey) {
        try {
            return !issueManager.isExistingIssueKey(requirementKey);
        } catch (GenericEntityException e) {
            log.error("Exception occurred while validating Issue key: '{}'", requirementKey, e);
        }
        return false;
    }

    /**
     * Checks, in order, that the issue has the test issue type, is not archived, and may be
     * executed by the user. Only the first failure is reported.
     */
    private ErrorCollection validateTestIssue(Issue test) {
        if (!ravenIssueTypeService.isTest(test))
            return newValidationError(i18nHelper.getText("import-exec-results.error.key-not-type-test", test.getKey()));
        if (archivableEntityFilter.isArchived(test))
            return newValidationError(i18nHelper.getText("import-exec-results.error.archived-test", test.getKey()));
        if (!permissionService.canExecuteTest(test))
            return newValidationError(i18nHelper.getText("raven-admin-config.general.disallowed-execution-test-for-test-key.title", test.getKey()));

        return NO_ERRORS;
    }

    /**
     * A null or blank status is accepted. Any other status must match a run status by its
     * upper-cased name.
     */
    private ErrorCollection validateRunStatus(String runStatus) {
        if (StringUtils.isNotBlank(runStatus) && !isValidRunStatus(runStatus))
            return newValidationError(i18nHelper.getText("import-exec-results.error.invalid-test-run-status", runStatus));
        return NO_ERRORS;
    }

    /**
     * All bad step statuses are joined into one message, for example "FOO, BAR".
     */
    private ErrorCollection validateStepStatuses(List<TestStepResultBean> steps) {
        List<String> invalidStatuses = findInvalidStepStatuses(steps);

        if (CollectionUtils.isNotEmpty(invalidStatuses))
            return newValidationError(i18nHelper.getText("import-exec-results.error.invalid-test-run-step", String.join(", ", invalidStatuses)));

        return NO_ERRORS;
    }

    /**
     * A failed parse carries the original status text, so the list holds exactly what was sent.
     */
    private List<String> findInvalidStepStatuses(List<TestStepResultBean> steps) {
        return steps.stream()
                .map(TestStepResultBean::getStatus)
                .map(this::parseStepStatus)
                .filter(OperationResult::failed)
                .map(OperationResult::getMessage)
                .collect(Collectors.toList());
    }

    /**
     * Context results are checked against run statuses, not step statuses.
     */
    private ErrorCollection validateResultStatuses(List<ContextResultBean> results) {
        List<String> invalidStatuses = findInvalidResultStatuses(results);

        if (CollectionUtils.isNotEmpty(invalidStatuses))
            return newValidationError(i18nHelper.getText("import-exec-results.error.invalid-test-run-result", String.join(", ", invalidStatuses)));

        return NO_ERRORS;
    }

    private List<String> findInvalidResultStatuses(List<ContextResultBean> results) {
        return results.stream()
                .map(ContextResultBean::getStatus)
                .map(this::parseRunStatus)
                .filter(OperationResult::failed)
                .map(OperationResult::getMessage)
                .collect(Collectors.toList());
    }

    /**
     * Examples are plain status strings, checked against run statuses.
     */
    private ErrorCollection validateExampleStatuses(List<String> examples) {
        List<String> invalidStatuses = findInvalidExampleStatuses(examples);

        if (CollectionUtils.isNotEmpty(invalidStatuses))
            return newValidationError(i18nHelper.getText("import-exec-results.error.invalid-test-run-example", String.join(", ", invalidStatuses)));

        return NO_ERRORS;
    }

    private List<String> findInvalidExampleStatuses(List<String> examples) {
        return examples.stream()
                .map(this::parseRunStatus)
                .filter(OperationResult::failed)
                .map(OperationResult::getMessage)
                .collect(Collectors.toList());
    }

    /**
     * The name is upper-cased for the lookup, so "passed" is looked up as "PASSED". On failure the
     * original text is kept for the message.
     */
    private OperationResult<TestStepStatus> parseStepStatus(String status) {
        return Optional.ofNullable(
                testStepStatusManager.getStatusByName(status.toUpperCase()))
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail(status));
    }

    private OperationResult<TestRunStatus> parseRunStatus(String status) {
        return findRunStatus(status)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail(status));
    }

    /**
     * Shared by the run-status check, result and example parsing, and the final-status decision in
     * validateTestRun, so all of them match names the same way.
     */
    private Optional<TestRunStatus> findRunStatus(String status) {
        return Optional.ofNullable(
                testStatusManager.getStatusByName(status.toUpperCase()));
    }

    private boolean isValidRunStatus(String status) {
        return findRunStatus(status).isPresent();
    }

    /**
     * Display name used in user-facing messages.
     */
    @NotNull
    private String getLoggedInUserName() {
        return getLoggedInUser().getDisplayName();
    }

    /**
     * Throws IllegalStateException with a localized message when no user is logged in. validate
     * does not catch it, so it reaches the caller instead of becoming a validation error.
     */
    @NotNull
    private ApplicationUser getLoggedInUser() {
        return UserUtil.getLoggedInUserOpt()
                .orElseThrow(() -> new IllegalStateException(i18nHelper.getText("common.error.user-not-found")));
    }

    /**
     * A null message is replaced by an empty string, so the collection always receives a message
     * marked VALIDATION_FAILED.
     */
    private ErrorCollection newValidationError(String message) {
        return new SimpleErrorCollection(StringUtils.defaultString(message), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    /**
     * The context id comes from the test issue's issue type, and the submitted field values are
     * checked by testRunService against the project's test-run fields. Any errors it returns are
     * copied over and marked VALIDATION_FAILED. The issue is fetched again by key, and
     * validateTestRun has already confirmed that it exists.
     */
    private ErrorCollection validateCustomFields(Project project, TestRunBean testRun) {
        final ErrorCollection errors = new SimpleErrorCollection();
        MutableIssue testIssue = issueManager.getIssueObject(testRun.getTestKey());
        String contextId = testRunCustomFieldConfigurationService.getIssueTypeValue(testIssue);
        ServiceResultBean result = testRunService.validateCustomFieldUpdates(testRun.getCustomFields(), project, contextId, CustomFieldConstants.NATIVE_NUMBER);
        if (result.hasErrors()) {
            errors.addErrorCollection(result.getErrorCollection());
            errors.addReason(ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return errors;
    }

    /**
     * Reports each required test-run field of the project that the import leaves out and that
     * applies to the test's context. For example, if fields 5 and 7 are required and applicable
     * and the import supplies only 5, one error names field 7. A null custom-field list counts as
     * empty, so every applicable required field is reported.
     */
    private ErrorCollection validateRequiredCustomFields(Project project, TestRunBean testRun) {
        SimpleErrorCollection errors = new SimpleErrorCollection();

        Set<Integer> importedIdsOfCustomFields = Optional.ofNullable(testRun.getCustomFields()).orElseGet(Collections::emptyList)
                .stream()
                .map(UpdateTestRunCustomFields::getId)
                .collect(Collectors.toSet());

        MutableIssue testIssue = issueManager.getIssueObject(testRun.getTestKey());
        String contextId = testRunCustomFieldConfigurationService.getIssueTypeValue(testIssue);
        Predicate<CustomFieldBean> isFieldPresentInCurrentConfiguration = field -> testRunCustomFieldConfigurationService.isApplicable(field, contextId);

        // distinct removes identical messages, so a field listed twice is reported once.
        findRequiredCustomFields(project)
                .stream()
                .filter(field -> !importedIdsOfCustomFields.contains(field.getIdNumeric()))
                .filter(isFieldPresentInCurrentConfiguration)
                .map(field -> i18nHelper.getText("public-rest-api.testrun.error.TRFieldIsRequired", field.getId(), field.getName()))
                .distinct()
                .forEach(errorMessage -> errors.addErrorMessage(errorMessage, ErrorCollection.Reason.VALIDATION_FAILED));

        return errors;
    }

    /**
     * Keeps only the project's test-run fields marked required. The applicability filter in
     * validateRequiredCustomFields is applied afterwards.
     */
    private List<CustomFieldBean> findRequiredCustomFields(Project project) {
        return ravenFieldManager.listProjectFields(project, FieldEntity.TEST_RUN).stream()
                .filter(CustomFieldBean::getRequired)
                .collect(Collectors.toList());
    }
}
