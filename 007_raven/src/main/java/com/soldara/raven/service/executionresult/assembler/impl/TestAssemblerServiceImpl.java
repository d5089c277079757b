/*
 * Assembles the Test issues for an import of execution results: each test run is resolved to a
 * Test type and project, checked, and then saved as a created or updated Test issue. For a saved
 * Test, a Test version is reused or created, and the definition (steps, Cucumber scenario or
 * generic text) is stored against it. assembleTest sends every run through assembleTestRun and can
 * then link the successful Tests to the request's Test Plans. Most failures come back as error
 * results built by createErrorResult rather than as exceptions. A TestTypeException is caught and
 * returned as a generic error, but ProjectNotFoundException and EntityNotFoundException propagate
 * to the caller.
 */
package com.soldara.raven.service.executionresult.assembler.impl;

import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.exception.EntityNotFoundException;
import com.soldara.raven.exception.TestTypeException;
import com.soldara.raven.exception.ProjectNotFoundException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestUpdateBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.StepBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.customfields.StepFieldDefinition;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.api.v1.imports.beans.IssueCreationResult;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.rest.api.v1.imports.beans.TestAssemblyResult;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepValueBean;
import com.soldara.raven.service.IssueCreatorHelper;
import com.soldara.raven.service.IssueCreatorService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.StepFieldMapper;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.assembler.TestAssemblerService;
import com.soldara.raven.service.ravenissueimport.importresultbeans.CucumberTestImportError;
import com.soldara.raven.service.ravenissueimport.importresultbeans.GenericTestImportError;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestImportResult;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestIssueImportResult;
import com.soldara.raven.service.ravenissueimport.importresultbeans.ManualTestImportError;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestImportError;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testdefinition.GenericDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.workflow.TestIssueWorkflowTransitionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestAssemblerServiceImpl implements TestAssemblerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestAssemblerServiceImpl.class);

    private final IssueCreatorService issueCreatorService;
    private final IssueCreatorHelper issueCreatorHelper;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final JiraBaseUrls jiraBaseUrls;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final LabelService labelService;
    private final RavenFieldManager ravenFieldManager;
    private final ProjectManager projectManager;
    private final DatasetService datasetService;
    private final DynamicTestPlanService dynamicTestPlanService;
    private final RavenConfigurationService ravenConfigurationService;
    private final TestVersionManager testVersionManager;
    private final CucumberDefinitionService cucumberDefinitionService;
    private final GenericDefinitionService genericDefinitionService;
    private final StepFieldMapper stepFieldMapper;
    private final RavenFieldService ravenFieldService;
    private final TestTypeService testTypeService;
    private final TestIssueWorkflowTransitionManager testIssueWorkflowTransitionManager;

    /**
     * Only stores the collaborators and does no checking. The argument order differs from the
     * field order, since the configuration service comes near the end.
     */
    public TestAssemblerServiceImpl(final IssueCreatorService issueCreatorService,
                                    final IssueCreatorHelper issueCreatorHelper,
                                    final IssueManager issueManager,
                                    final I18nHelper i18nHelper,
                                    final JiraBaseUrls jiraBaseUrls,
                                    final RavenIssueLinkManager ravenIssueLinkManager,
                                    final LabelService labelService,
                                    final RavenFieldManager ravenFieldManager,
                                    final ProjectManager projectManager,
                                    final DatasetService datasetService,
                                    final DynamicTestPlanService dynamicTestPlanService,
                                    final TestVersionManager testVersionManager,
                                    final CucumberDefinitionService cucumberDefinitionService,
                                    final GenericDefinitionService genericDefinitionService,
                                    final StepFieldMapper stepFieldMapper,
                                    final RavenFieldService ravenFieldService,
                                    final TestTypeService testTypeService,
                                    final RavenConfigurationService ravenConfigurationService,
                                    final TestIssueWorkflowTransitionManager testIssueWorkflowTransitionManager) {

        this.issueCreatorService = issueCreatorService;
        this.issueCreatorHelper  = issueCreatorHelper;
        this.issueManager        = issueManager;
        this.i18nHelper          = i18nHelper;
        this.jiraBaseUrls        = jiraBaseUrls;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.labelService = labelService;
        this.ravenFieldManager = ravenFieldManager;
        this.projectManager = projectManager;
        this.datasetService = datasetService;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.ravenConfigurationService = ravenConfigurationService;
        this.testVersionManager = testVersionManager;
        this.cucumberDefinitionService = cucumberDefinitionService;
        this.genericDefinitionService = genericDefinitionService;
        this.stepFieldMapper = stepFieldMapper;
        this.ravenFieldService = ravenFieldService;
        this.testTypeService = testTypeService;
        this.testIssueWorkflowTransitionManager = testIssueWorkflowTransitionManager;
    }

    @Override
    public TestExecutionImportBean assembleTest(final ExecutionResultBean executionResultBean,
                          final ImportRequest importRequest,
                          final @NotNull EnumSet<BeanValidatorService.Capability> validations) {
        // Every run is assembled before any plan linking, so the links can use the complete list
        // of results.
        final TestExecutionImportBean executionCreationResult = new TestExecutionImportBean();

        // Generate Test IDs and add Tests to Test Plan
        final List<TestImportResult> testCreationResults = executionResultBean.getTests()
                .stream()
                .map(t -> assembleTestRun(t, importRequest, validations))
                .collect(Collectors.toList());

        // Plan linking needs a non-null request and the add-to-plan switch. Each plan key is
        // fetched as an issue and checked on its own, so a dynamic plan is skipped without
        // stopping the other plans.
        if (null != importRequest && shouldAddTestsToPlan(executionResultBean)) {
            importRequest.getTestPlanKeys().forEach(testPlanKey -> {
                final Issue testPlan = issueManager.getIssueObject(testPlanKey);
                if (dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())) {
                    // Dynamic Test Plans should not have tests added to them
                    LOGGER.debug("Test Plan with key {} is configured with saved filter and so Tests cannot be added",
                            testPlan.getKey());
                } else {
                    // Only successful results that carry an issue are linked (see
                    // createPlanTestLinks), so a failed Test never reaches a plan.
                    executionCreationResult.addIssueLinks(createPlanTestLinks(testCreationResults, testPlan));
                }
            });

        }

        // Test results are added after the plan links, in the same order as the runs in the input
        // bean.
        testCreationResults.forEach(executionCreationResult::addTestResult);

        return executionCreationResult;
    }

    /**
     * An explicit value on the bean wins even when it is false; only a null falls back to the
     * configured default. For example, a bean flag of false with the default true means no Tests
     * are added.
     */
    private boolean shouldAddTestsToPlan(final ExecutionResultBean executionResultBean) {
        return Objects.nonNull(executionResultBean.isAddTestsToPlan()) ? executionResultBean.isAddTestsToPlan() :
                ravenConfigurationService.isAddTestsToPlanByDefault();
    }

    /**
     * Collects the issue ids of successful results that have a Test issue, then asks the link
     * manager for Test Plan to Test links from the plan to those ids. The call uses
     * softCreateIssueLink, and its returned links become part of the import bean.
     */
    private List<RavenIssueLink> createPlanTestLinks(final List<TestImportResult> testCreationResults, final Issue t) {
        final List<Long> testIds = testCreationResults.stream()
                .filter(TestImportResult::isSuccessful)
                .map(TestImportResult::getTestIssue)
                .filter(Objects::nonNull)
                .map(Issue::getId)
                .collect(Collectors.toList());
        return ravenIssueLinkManager.softCreateIssueLink(t.getId(), testIds, RavenIssueLinkType.TESTPLAN_TEST);
    }

    /**
     * Runs one test through a fixed order of steps: resolve the type, build the update, convert
     * manual iterations, validate and save, record the ids, transition the workflow, and attach
     * requirements. Each step that fails returns an error result at once, so the later steps are
     * skipped.
     */
    private TestImportResult assembleTestRun (final TestRunBean testRunBean,
                                                                              final ImportRequest importRequest,
                                                                              @NotNull final EnumSet<BeanValidatorService.Capability> validations) {
        try {
            // The type taken from the bean (or the existing Test) and the effective type can
            // differ. Both are passed to the helper, and the effective one drives all later
            // checks.
            final TestType importTestType = getTestTypeFromTestImportBean(testRunBean, importRequest);
            final TestType testType = getProvidedOrInferredType(importRequest, importTestType);
            final TestUpdateBean testUpdateBean =
                    this.issueCreatorHelper.createTestUpdate(importRequest.getTestDefaults(), importTestType, resolveTestProject(testRunBean.getTestInfo(), importRequest), testRunBean, testType);
            // Dataset iterations are converted before anything is saved. A conversion error
            // therefore leaves the Test issue untouched.
            if (issueCreatorHelper.isManualTest(testType)) {
                ServiceResultBean serviceResultBean = datasetService.convertIterations(testRunBean);
                if (serviceResultBean.hasErrors()) {
                    return TestImportResult.error(createErrorResult(testRunBean, testType, serviceResultBean.getErrorCollection()));
                }
            }
            final TestImportResult assemblyResult = validateTestUpdate(testRunBean, testUpdateBean, testType, validations);
            if (assemblyResult.hasErrors()) {
                return assemblyResult;
            }

            // The saved issue id and version id are written back onto the run bean, so that bean
            // now points at the Test and version that were just created or reused.
            final Issue testIssue = assemblyResult.getTestIssue();
            testRunBean.setTestId(testIssue.getId());
            testRunBean.setTestVersionId(assemblyResult.getTestIssueResult().getTestVersionId());

            // A "workflowStatus" entry in the update fields triggers a transition after the save.
            // If the transition fails, an error result is returned, but the issue has already been
            // created or updated by then.
            if (testUpdateBean.getFields().isPresent() && testUpdateBean.getFields().get()
                    .containsKey("workflowStatus")) {
                String workflowStatus = (String) testUpdateBean.getFields().get()
                        .get("workflowStatus");
                ServiceResultBean serviceResultBean = testIssueWorkflowTransitionManager.transitionTo(workflowStatus, testIssue);
                if (serviceResultBean.hasErrors()) {
                    return TestImportResult.error(createErrorResult(testRunBean, testType, serviceResultBean.getErrorCollection()));
                }
            }

            assemblyResult.setRequirements(testUpdateBean.getRequirements());
            return assemblyResult;

        } catch (TestTypeException testTypeException) {
            final GenericTestImportError testError =
                    new GenericTestImportError(ErrorCollections.create(testTypeException.getMessage(), null),
                            importRequest.getTestExecutionKey() != null ? importRequest.getTestExecutionKey() : "", "");
            return TestImportResult.error(testError);
        }
    }

    /**
     * The legacy type name on the bean takes precedence; a bean without a type uses the request
     * kind and, without one, the type of the Test the bean names.
     */
    private TestType getTestTypeFromTestImportBean(TestRunBean testRunBean, ImportRequest importRequest) {
        // Returns null when the bean has no type and no Test key and the request has no kind. It
        // also returns null when the named key finds no issue.
        return Optional.ofNullable(testRunBean.getType()).map(TestType::getKindByLegacyName)
                .or(() -> Optional.ofNullable(importRequest.getTestKind()))
                .orElseGet(() -> Optional.ofNullable(testRunBean.getTestKey()).map(issueManager::getIssueObject)
                        .map(test -> testVersionManager.getTestType(testVersionManager.getCurrentTestVersion(test.getId())))
                        .orElse(null));
    }

    /**
     * The request's kind overrides the type derived from the bean. For example, with a request
     * kind of GENERIC and a bean type that maps to MANUAL, GENERIC is used.
     */
    private TestType getProvidedOrInferredType (ImportRequest importRequest, TestType testType_fromBean) {
        return Optional.ofNullable(importRequest.getTestKind()).orElse(testType_fromBean);
    }

    /**
     * Tries the project key in the run's test info first, then the request's project key, then the
     * project of the Test Execution issue. A key that resolves to null also falls through, because
     * Optional.map turns a null result into empty.
     */
    private Project resolveTestProject(final TestInfoBean testInfoBean, final ImportRequest importRequest) {
        return Optional.ofNullable(testInfoBean)
                .map(TestInfoBean::getProjectKey)
                .map(ProjectUtil::getProject)
                .orElseGet(() -> resolveDefaultProject(importRequest));
    }

    private Project resolveDefaultProject(final ImportRequest importRequest) {
        return Optional.ofNullable(importRequest.getProjectKey())
                .map(ProjectUtil::getProject)
                .orElseGet(()-> findProjectByIssueKey(importRequest.getTestExecutionKey()));
    }

    /**
     * Throws ProjectNotFoundException with a localized message when the key is null or no issue is
     * found for it, so a run without any resolvable project aborts the whole assembly.
     */
    private Project findProjectByIssueKey(final String key) {
        return Optional.ofNullable(key)
                .map(this.issueManager::getIssueObject)
                .map(Issue::getProjectObject)
                .orElseThrow(() -> new ProjectNotFoundException(this.i18nHelper.getText("import-export-resource.error.error-getting-project")));
    }

    /**
     * Rejects a run before saving when either of two rules fails, then creates or updates the Test
     * and wraps the issue and its version in a success result. If a save fails, the error
     * collection from the creator service is reported.
     */
    private TestImportResult validateTestUpdate(TestRunBean testRunBean, TestUpdateBean testUpdateBean,
                                                                    TestType testType, @NotNull EnumSet<BeanValidatorService.Capability> validations) {

        Project project = resolveIssueProject(testRunBean, testUpdateBean);

        // The step field check applies only when a save will happen, the caller asked for
        // TEST_STEP_CUSTOM_FIELDS, and the effective type is exactly MANUAL.
        if (needsSave(testUpdateBean) &&
                validations.contains(BeanValidatorService.Capability.TEST_STEP_CUSTOM_FIELDS) &&
                isManualTest(testType) &&
                hasInvalidTestStepFields(project, testRunBean.getTestInfo())) {

            final ErrorCollection ec = new SimpleErrorCollection();
            ec.addErrorMessage(this.i18nHelper.getText("import-export-resource.error.required-disabled-test-steps-cfs",
                    project.getKey()));
            TestImportError testError = createErrorResult(testRunBean, testType, ec);
            LOGGER.debug("Test {} has invalid Test Step custom fields", testRunBean.getTestKey());
            return TestImportResult.error(testError);
        } else if (CollectionUtils.isNotEmpty(testRunBean.getIterations()) && !this.issueCreatorHelper.isManualTest(testType)) {
            final ErrorCollection ec = new SimpleErrorCollection();
            ec.addErrorMessage(this.i18nHelper.getText("import-export-resource.error.non-manual-test.has-test-run-iterations",
                    testRunBean.getTestKey()));
            TestImportError testError = createErrorResult(testRunBean, testType, ec);
            LOGGER.debug("The Test {} is not a Manual Test yet it still has Test Run iterations.", testRunBean.getTestKey());
            return TestImportResult.error(testError);
        }

        // The run's own version id is passed along so an update can reuse that version instead of
        // creating one.
        final TestAssemblyResult assemblyResult = createOrUpdateTest(testUpdateBean,
                testRunBean.getTestVersionId());
        if (!assemblyResult.isValid()) {
            TestImportError testError = createErrorResult(testRunBean, testType, assemblyResult.getErrorCollection());
            LOGGER.debug("Error creating or updating test {}", testRunBean.getTestKey());
            return TestImportResult.error(testError);
        }

        TestIssueImportResult testIssueResult = buildTestIssueResult(assemblyResult);

        return TestImportResult.success(assemblyResult.getIssue(), testIssueResult);
    }

    private boolean needsSave(final TestUpdateBean bean) {
        return bean.isUpdateTest() || bean.isCreateTest();
    }

    private boolean isManualTest(TestType importTestType) {
        return importTestType == TestType.MANUAL;
    }

    /**
     * The step fields are invalid in three cases: a required and enabled field is missing from a
     * step, a disabled field has a value on any step, or the project has deactivated step fields
     * at all. For example, if "Data" is required and enabled and one step has no data, the check
     * fails. With no steps, the required check passes, because allMatch on an empty stream is
     * true.
     */
    private boolean hasInvalidTestStepFields(Project project, TestInfoBean testInfoBean) {

        boolean allMandatoryFieldsExists = this.ravenFieldManager
                .getStepFieldDefinitions(project).stream()
                .filter(f -> f.getSettings().getRequired() && f.getSettings().getEnabled())
                .allMatch(f -> stepsContainField(testInfoBean, f));

        // A disabled field is an error if any step carries it. With zero steps, no disabled
        // field is provided.
        boolean allDisabledFieldsAreNotProvided = this.ravenFieldManager
                .getStepFieldDefinitions(project).stream()
                .filter(f -> !f.getSettings().getEnabled())
                .noneMatch(f -> stepFieldMaps(testInfoBean).anyMatch(map -> map.get(f.getField().getName()) != null));

        boolean hasDeactivatedFields = this.ravenFieldManager.hasDeactivatedStepFields(project);

        return !allMandatoryFieldsExists ||
                !allDisabledFieldsAreNotProvided ||
                hasDeactivatedFields;
    }

    /**
     * A field counts as present only if every step has a non-null value for its name. This is true
     * for zero steps.
     */
    private boolean stepsContainField(TestInfoBean testInfo, StepFieldDefinition field) {
        return stepFieldMaps(testInfo).allMatch(map -> map.get(field.getField().getName()) != null);
    }

    /**
     * A null test info or a null step list gives an empty stream instead of failing.
     */
    private Stream<Map<String, String>> stepFieldMaps(TestInfoBean testInfo) {
        return Optional.ofNullable(testInfo)
                .map(TestInfoBean::getSteps)
                .orElse(Collections.emptyList())
                .stream()
                .map(this::buildStepFieldMap);
    }

    /**
     * Maps each step to the names "Action", "Data" and "Expected Result", leaving out null values
     * so that a lookup returns null. For example, a step with action "Open" and no data gives
     * {Action=Open}. A field definition with any other name never matches a step.
     */
    private Map<String, String> buildStepFieldMap(StepBean step) {
        Map<String, String> stepFieldMap = new HashMap<>();
        Optional.ofNullable(step.getAction()).ifPresent(action -> stepFieldMap.put("Action", action));
        Optional.ofNullable(step.getData()).ifPresent(data -> stepFieldMap.put("Data", data));
        Optional.ofNullable(step.getResult()).ifPresent(result -> stepFieldMap.put("Expected Result", result));
        return stepFieldMap;
    }

    /**
     * Picks the error shape from the type. Any type other than MANUAL, GENERIC or CUCUMBER, and
     * null, gives a null error.
     */
    @Nullable
    private TestImportError createErrorResult(final TestRunBean testRunBean,
                                                           TestType importTestType,
                                                           final ErrorCollection ec) {
        TestImportError testError = null;

        if (importTestType == TestType.MANUAL) {
            testError = createManualTestError(testRunBean, ec);
        } else if (importTestType == TestType.GENERIC) {
            testError = createGenericTestError(testRunBean, ec);
        } else if (importTestType == TestType.CUCUMBER) {
            testError= createCucumberTestError(testRunBean, ec);
        }
        return testError;
    }

    /**
     * Uses the project of the existing Test issue. For a new Test, it looks the project up through
     * ProjectManager by the key in the run's test info.
     */
    private Project resolveIssueProject(TestRunBean testRunBean, TestUpdateBean testUpdateBean) {
        final Issue testIssue = testUpdateBean.getTestIssue();
        return Optional.ofNullable(testIssue)
                .map(Issue::getProjectObject)
                .orElseGet(() -> resolveProjectByKey(testRunBean));
    }

    private Project resolveProjectByKey(TestRunBean testRunBean) {
        final String projectKey = testRunBean.getTestInfo().getProjectKey();
        return projectManager.getProjectObjByKey(projectKey);
    }

    /**
     * An update takes priority over a create. When neither is flagged, the existing issue and
     * version (its default one when the run names none, the one it was compared with) are returned
     * without saving.
     */
    private TestAssemblyResult createOrUpdateTest(final TestUpdateBean testUpdate, Integer existingVersionId) {
        if (testUpdate.isUpdateTest()) {
            return updateTest(testUpdate, existingVersionId);
        } else if (testUpdate.isCreateTest()) {
            return createTest(testUpdate);
        }
        LOGGER.debug("Successfully returning test issue {}", testUpdate.getTestIssue());
        // Passes back the existing issue and either the run's version id or the issue's current
        // version. No fields or definitions are written on this path.
        return TestAssemblyResult.fromIssue(testUpdate.getTestIssue(), Optional.ofNullable(existingVersionId)
                .orElseGet(() -> testVersionManager.getCurrentTestVersion(testUpdate.getTestIssue().getId())));
    }

    /**
     * Labels are read before removeReservedFields deletes "labels" from the same map. Reversing
     * the order would lose them. After a valid update, labels go through LabelService, and the
     * definition is saved to the reused or new version.
     */
    private TestAssemblyResult updateTest(final TestUpdateBean testUpdate, Integer existingVersionId) {
        LOGGER.debug("Updating Test issue {}", testUpdate.getTestIssue());

        final Set<String> labelNames = extractLabels(testUpdate);
        removeReservedFields(testUpdate);

        IssueCreationResult result = issueCreatorService.updateIssue(testUpdate.getTestIssue(), testUpdate);

        if (result.isValid() && result.getIssue() != null) {
            addLabels(labelNames, result.getIssue().getId());
            // Looks up the Test type option for the issue's project and the import type. It is
            // needed only when a new version must be created.
            Option issueTestTypeIdOption = testTypeService.findTestTypeOption(testUpdate.getTestIssue().getProjectObject(), testUpdate.getImportTestType());

            // Use the existing version if found, otherwise create one.
            final Optional<TestVersion> testVersion = findTestVersion(testUpdate, existingVersionId, issueTestTypeIdOption);
            testVersion.ifPresent(version -> saveTestDefinition(result.getIssue(), testUpdate, version.getID()));
            Integer versionID = testVersion.map(Entity::getID).orElse(null);
            return TestAssemblyResult.fromCreationResult(result, versionID);
        }

        // A failed update carries no version id.
        return TestAssemblyResult.fromCreationResult(result, null);
    }

    /**
     * The initial version is created only after the issue exists. The definition is then saved to
     * that version every time, because Optional.of on the int is always present.
     */
    private TestAssemblyResult createTest(final TestUpdateBean testUpdate) {
        LOGGER.debug("Creating Test with fields: {}", testUpdate.fields());

        IssueCreationResult result = issueCreatorService.createIssue(testUpdate);
        // A result without a valid issue is returned as is, so the caller reports the failure.
        if (!result.isValid() || result.getIssue() == null) {
            return TestAssemblyResult.fromCreationResult(result, null);
        }
        int versionID = testVersionManager.createInitialVersion(result.getIssue().getId());
        Optional.of(versionID).ifPresent(version -> saveTestDefinition(result.getIssue(), testUpdate, version));

        return TestAssemblyResult.fromCreationResult(result, versionID);
    }

    /**
     * Reuses the version with the given id when it exists. Otherwise, even when an id was given
     * but not found, a new version is created.
     */
    private Optional<TestVersion> findTestVersion(final TestUpdateBean testUpdate,
                                                  Integer existingVersionId,
                                                  Option issueTestTypeIdOption) {
        Optional<TestVersion> version = Optional.ofNullable(existingVersionId).flatMap(testVersionManager::findById);
        if (!version.isPresent()) {
            version = this.createTestVersion(testUpdate, issueTestTypeIdOption);
        }

        return version;
    }

    /**
     * Throws EntityNotFoundException when there is no Test issue or no Test type option, so an
     * update without them fails instead of making a nameless version.
     */
    private Optional<TestVersion> createTestVersion(TestUpdateBean testUpdate, Option issueTestTypeIdOption) {
        final Issue testIssue = testUpdate.getTestIssue();
        if (testIssue == null) {
            throw new EntityNotFoundException("Issue not found!");
        }

        if (issueTestTypeIdOption == null) {
            throw new EntityNotFoundException("Test type not found");
        }

        // The candidate name is the option value plus " v1.0", passed to getAvailableVersionName.
        // For example, a value of "Manual" gives "Manual v1.0" as the candidate. "v1.0" is used
        // only if the value or the returned name is null.
        final String versionName = Optional.of(issueTestTypeIdOption).map(Option::getValue).map(val -> val + " v1.0")
                .map(versionF -> testVersionManager.getAvailableVersionName(testIssue, versionF)).orElse("v1.0");

        // The option id is stored as text alongside the name and the issue id.
        return testVersionManager.createVersion(versionName, testIssue.getId(), String.valueOf(issueTestTypeIdOption.getOptionId()));
    }

    /**
     * Stores the definition that matches the import type for the given version. Each branch does
     * nothing when its definition data is null.
     */
    private void saveTestDefinition(Issue testIssue, TestUpdateBean testUpdate, Integer testVersionId) {
        switch (testUpdate.getImportTestType()) {
            case MANUAL:
                if (Objects.isNull(testUpdate.getTestSteps())) {
                    break;
                }
                // Steps are converted to the internal bean form before being mapped with the
                // NATIVE_NUMBER constant for this issue and version.
                List<InternalTestStepValueBean> testSteps = testUpdate.getTestSteps().stream()
                        .map(TestStepValueBean::convertToInternalBean)
                        .collect(Collectors.toList());
                stepFieldMapper.mapTestSteps(testIssue, testSteps, CustomFieldConstants.NATIVE_NUMBER, testVersionId)
                        .map(bean -> ravenFieldService.saveTestSteps(testIssue, bean));
                break;
            case CUCUMBER:
                if (Objects.isNull(testUpdate.getCucumberDefinition())) {
                    break;
                }
                // The automated definition is synced only when a Cucumber type is set, and this
                // happens before the new definition is created.
                Optional.ofNullable(testUpdate.getCucumberType()).ifPresent(type -> cucumberDefinitionService.syncAutomatedDefinition(testIssue, testVersionId));
                cucumberDefinitionService.createDefinition(testIssue.getId(), testUpdate.getCucumberDefinition(), testVersionId);
                break;
            // Every type other than MANUAL and CUCUMBER is stored as a generic definition.
            default:
                if (Objects.isNull(testUpdate.getGenericDefinition())) {
                    break;
                }
                genericDefinitionService.saveDefinition(testIssue.getId(), testUpdate.getGenericDefinition(), testVersionId);
        }
    }

    /**
     * Does nothing for an empty label set or a null issue id. The user is null when nobody is
     * logged in, and that null user is passed on to LabelService.
     */
    private void addLabels(final Collection<String> labels, final Long testId) {
        if (CollectionUtils.isNotEmpty(labels) && testId != null) {
            final ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
            labels.forEach(labelName -> addLabel(user, testId, labelName));
        }
    }

    /**
     * Each label is first validated and then added. Both failures are only logged, so the
     * remaining labels and the import go on.
     */
    private void addLabel(final ApplicationUser user, final Long issueId, final String label) {
        final LabelService.AddLabelValidationResult validationResult = this.labelService.validateAddLabel(user, issueId, label);
        // A failed validation is logged and the label is skipped.
        if (!validationResult.isValid()) {
            LOGGER.error("Validation for creating the Label '{}' for issue '{}' was not possible. Errors: {}", validationResult.getLabel(), validationResult.getIssueId(), validationResult.getErrorCollection());
            return;
        }

        final LabelService.LabelsResult addResult = this.labelService.addLabel(user, validationResult, false);
        if (!addResult.isValid()) {
            LOGGER.error("Creating the Label '{}' for issue '{}' was not possible. Errors: {}", validationResult.getLabel(), validationResult.getIssueId(), addResult.getErrorCollection());
        }
    }

    /**
     * Uses the "labels" field only when it holds a Collection. Blank entries are dropped and the
     * rest are trimmed and deduplicated. For example, [" a ", "a", ""] gives {"a"}.
     */
    private Set<String> extractLabels(TestUpdateBean testUpdateBean) {
        return  Optional.ofNullable(testUpdateBean.fields())
                .map(t -> t.get("labels"))
                .filter(labels -> labels instanceof Collection)
                .map(labels -> (Collection<String>) labels)
                .orElse(Collections.emptySet())
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::trim)
                .collect(Collectors.toSet());
    }

    /**
     * Edits the update's field map in place so the update call does not get assignee, reporter,
     * labels, or the Test Type custom field when that field's id is known. An empty or null map is
     * left alone.
     */
    private void removeReservedFields(final TestUpdateBean testUpdateBean) {
        if (MapUtils.isNotEmpty(testUpdateBean.fields())) {
            testUpdateBean.fields().remove("assignee");
            testUpdateBean.fields().remove("reporter");
            testUpdateBean.fields().remove("labels");
            CustomFieldUtil.getCustomFieldId(CustomFieldKey.TEST_TYPE).ifPresent(testUpdateBean.fields()::remove);
        }
    }

    /**
     * Copies the key, summary and project key from the run. Summary and project key are null when
     * the run has no test info.
     */
    @NotNull
    private ManualTestImportError createManualTestError(final TestRunBean testRunBean,
                                                                       final ErrorCollection ec) {
        final String testKey = testRunBean.getTestKey();
        final String summary = Optional.ofNullable(testRunBean.getTestInfo())
                .map(TestInfoBean::getSummary)
                .orElse(null);
        final String projectKey = Optional.ofNullable(testRunBean.getTestInfo())
                .map(TestInfoBean::getProjectKey)
                .orElse(null);

        return new ManualTestImportError(ec, testKey, summary, projectKey);
    }

    /**
     * Uses the run's definition, or a localized placeholder text when the test info or its
     * definition is missing.
     */
    @NotNull
    private GenericTestImportError createGenericTestError(final TestRunBean testRunBean,
                                                                             final ErrorCollection ec) {
        final String testKey = testRunBean.getTestKey();
        final String definition = Optional.ofNullable(testRunBean.getTestInfo())
                .map(TestInfoBean::getDefinition)
                .orElse(this.i18nHelper.getText("import-export-resource.error.generic-test-definition-is-null"));

        return new GenericTestImportError(ec, testKey, definition);
    }

    /**
     * Uses the scenario and scenario type, each with its own localized placeholder when missing.
     */
    @NotNull
    private CucumberTestImportError createCucumberTestError(final TestRunBean testRunBean,
                                                                              final ErrorCollection ec) {
        final String testKey = testRunBean.getTestKey();
        final String definition = Optional.ofNullable(testRunBean.getTestInfo())
                .map(TestInfoBean::getScenario)
                .orElse(this.i18nHelper.getText("import-export-resource.error.cucumber-scenario-is-null"));
        final String type = Optional.ofNullable(testRunBean.getTestInfo())
                .map(TestInfoBean::getScenarioType)
                .orElse(this.i18nHelper.getText("import-export-resource.error.cucumber-scenario-type-is-null"));

        return new CucumberTestImportError(ec, testKey, definition, type);
    }

    /**
     * The REST URL is the API base URL followed by "issue/" and the numeric id, for example
     * "issue/10001" for id 10001. The version id may be null.
     */
    @NotNull
    private TestIssueImportResult buildTestIssueResult(TestAssemblyResult assemblyResult) {
        final String id = assemblyResult.getIssue().getId().toString();
        final String key = assemblyResult.getIssue().getKey();
        final String url = jiraBaseUrls.restApi2BaseUrl() + "issue/" + id;
        final Integer testVersionId = assemblyResult.getTestVersionId();
        return new TestIssueImportResult(id, key, url, testVersionId);
    }
}
