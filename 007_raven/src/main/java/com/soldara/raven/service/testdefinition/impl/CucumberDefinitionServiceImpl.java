/*
 * Creates, reads and copies Cucumber definitions for versions of Jira test issues, and keeps the
 * issue's fields in step with the default version. Create and find resolve a version through
 * guards: the issue must be a test, the user needs edit or view permission, and the given version,
 * or the default when no id is given, must exist. Writes also need a Cucumber version that is not
 * archived. A create validates the Gherkin, gets the bean from the definition manager, checks
 * steps against the step library if enabled, and for the default version mirrors steps and the
 * automated test type into the issue.
 */
package com.soldara.raven.service.testdefinition.impl;

import io.atlassian.fugue.Either;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.service.automatedsteps.impl.GherkinSyntaxHelper;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenError;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.ActiveObjectsException;

import org.jetbrains.annotations.NotNull;

public class CucumberDefinitionServiceImpl implements CucumberDefinitionService {

    private final CucumberDefinitionManager cucumberDefinitionManager;
    private final TestVersionManager testVersionManager;
    private final IssueManager issueManager;
    private final PermissionService permissionService;
    private final RavenIssueTypeService issueTypeService;
    private final EnterpriseService enterpriseService;
    private final I18nHelper i18nHelper;
    private final GherkinManager gherkinManager;
    private final OptionsManager optionsManager;
    private final TestTypeService testTypeService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    /**
     * Splits Gherkin text into step strings for the step library check in validateAutomatedSteps.
     */
    private final GherkinSyntaxHelper gherkinSyntaxHelper;
    private final StepLibraryManager stepLibraryManager;
    /**
     * Read only for its step-library flag, which decides whether any step validation runs on save
     * or copy.
     */
    private final RavenConfiguration configuration;
    private final ScenarioTypeManager scenarioTypeManager;
    private final RavenIssueLinkManager issueLinkManager;

    public CucumberDefinitionServiceImpl(CucumberDefinitionManager cucumberDefinitionManager,
                                         TestVersionManager testVersionManager, IssueManager issueManager,
                                         PermissionService permissionService, RavenIssueTypeService issueTypeService,
                                         EnterpriseService enterpriseService, I18nHelper i18nHelper,
                                         GherkinManager gherkinManager, OptionsManager optionsManager,
                                         RavenCustomFieldValueProvider customFieldValueProvider,
                                         GherkinSyntaxHelper gherkinSyntaxHelper, StepLibraryManager stepLibraryManager,
                                         TestTypeService testTypeService, ScenarioTypeManager scenarioTypeManager,
                                         RavenConfiguration configuration, RavenIssueLinkManager issueLinkManager) {
        this.cucumberDefinitionManager = cucumberDefinitionManager;
        this.testVersionManager = testVersionManager;
        this.issueManager = issueManager;
        this.permissionService = permissionService;
        this.issueTypeService = issueTypeService;
        this.enterpriseService = enterpriseService;
        this.i18nHelper = i18nHelper;
        this.gherkinManager = gherkinManager;
        this.optionsManager = optionsManager;
        this.testTypeService = testTypeService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.gherkinSyntaxHelper = gherkinSyntaxHelper;
        this.stepLibraryManager = stepLibraryManager;
        this.configuration = configuration;
        this.scenarioTypeManager = scenarioTypeManager;
        this.issueLinkManager = issueLinkManager;
    }

    /**
     * Write path for a version's Gherkin text. The edit guards run first, then Gherkin validation.
     * After that, the manager's findDefinition, given the issue, the text and the resolved version
     * id, supplies the bean that saveDefinition finishes. An empty Optional from the manager is
     * reported as a server error, not as a validation failure.
     */
    @Override
    public ServiceResultBean<CucumberDefinitionBean> createDefinition(final long issueId, final String value, final Integer versionId) {
        // May be null for an unknown id; the guard chain in resolveEditableVersion reports a null
        // issue that fails isTest as not found.
        MutableIssue issue = issueManager.getIssueObject(issueId);
        ServiceResultBean<TestVersion> testVersionServiceResultBean = resolveEditableVersion(issue, versionId);
        if (testVersionServiceResultBean.hasErrors()) {
            return ServiceResultBean.error(testVersionServiceResultBean.getErrorCollection());
        }
        // Syntax is checked only after the version guards pass, so permission and version errors
        // take precedence over Gherkin errors.
        ErrorCollection errorCollection = gherkinManager.validateGherkin(value);
        if (errorCollection.hasAnyErrors()) {
            return ServiceResultBean.error(errorCollection);
        }
        Optional<CucumberDefinitionBean> cucumberDefinitionBeanOptional =
                cucumberDefinitionManager.findDefinition(issue, value,testVersionServiceResultBean
                        .getResult().getID() );
        // orElse evaluates its argument eagerly, so the failure text is looked up even when a bean
        // is present; only the returned value differs.
        return cucumberDefinitionBeanOptional
                .map(cucumberDefinitionBean -> saveDefinition(issue, testVersionServiceResultBean.getResult(), cucumberDefinitionBean))
                .orElse(ServiceResultBean.error(i18nHelper.getText("raven.cucumber-definition.create.fail"),
                                                ErrorCollection.Reason.SERVER_ERROR));
    }

    /**
     * Returns empty when the step library is disabled or the steps are accepted. A parse failure
     * becomes the generic step-library message followed by the first parse error value, or by
     * nothing when the error has no values. A successful parse hands the step list to
     * validateStepLibrary.
     */
    private Optional<RavenError<String>> validateAutomatedSteps(final Issue issue, final String value, final Integer versionId) {
        Optional<RavenError<String>> errorCollection = Optional.empty();
        if (configuration.isStepLibraryEnabled()) {
            Either<RavenError<String>, List<String>> stepResult = gherkinSyntaxHelper.parseSteps(value);
            if (stepResult.isLeft()) {
                // Only the first value is shown; for example, error values [a, b] append just a to
                // the generic text.
                final String error = stepResult.left().get().getValues().size() > 0 ? stepResult.left().get().getValues().iterator().next() : "";
                return Optional.of(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.generic") + "" +
                                                    error,
                                                    ErrorCollection.Reason.SERVER_ERROR));
            }
            if (!stepResult.isLeft()) {
                errorCollection = validateStepLibrary(issue, stepResult.right().get(), versionId);
            }
        }
        return errorCollection;
    }

    /**
     * Calls stepLibraryManager.saveTestSteps and passes its Optional through as the error result.
     * An ActiveObjectsException from that call is turned into the generic step-library error
     * instead of propagating to the caller.
     */
    private Optional<RavenError<String>> validateStepLibrary(@Nonnull final Issue issue, final List<String> stepDefinition, final Integer  testVersion)  {
        try {
            return stepLibraryManager.saveTestSteps(issue, stepDefinition, testVersion);
        } catch (ActiveObjectsException e) {
            return Optional.of(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.generic"),
                                                ErrorCollection.Reason.SERVER_ERROR));
        }
    }

    /**
     * Maps the issue's scenario type name to an option of the automated test type field in the
     * issue's project and applies it to the version. Nothing happens when the field is not
     * configured, when no option matches, or when the lookup throws BeanImportException. The field
     * found by getCustomFieldSafe serves only as a presence check.
     */
    @Override
    public void syncAutomatedDefinition(Issue issue, final Integer versionId){
        ScenarioType scenarioType = scenarioTypeManager.resolveIssueType(issue);
        CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.AUTOMATED_TEST_TYPE)
                .flatMap(cf -> findAutomatedOptionId(issue.getProjectObject(), scenarioType.getName()))
                .ifPresent(optionId -> applyDefinitionOption(issue.getId(), optionId, versionId));
    }

    /**
     * Re-reads the issue by id and returns silently on any failure: failing edit guards, a null
     * option id, or an id the OptionsManager does not know.
     */
    private void applyDefinitionOption(final long issueId, final Long optionId, final Integer versionId){
        MutableIssue issue = issueManager.getIssueObject(issueId);
        ServiceResultBean<TestVersion> testVersionResultBean =  resolveEditableVersion(issue, versionId);
        if(testVersionResultBean.hasErrors()){
            return;
        }
        if(optionId == null){
            return;
        }
        Option option = optionsManager.findByOptionId(optionId);
        if(option == null){
            return;
        }
        setDefaultOptionValue(issue, testVersionResultBean.getResult(), option.getOptionId());
    }

    /**
     * Guard chain for writes, in order: test issue, edit permission, then validateVersion. A null
     * issue that fails isTest gives NOT_FOUND, and a non-test issue gives VALIDATION_FAILED with
     * its key. A missing permission is also reported as VALIDATION_FAILED.
     */
    private ServiceResultBean<TestVersion> resolveEditableVersion(final Issue issue, final Integer versionId) {
        if(! issueTypeService.isTest(issue)){
            return issue == null
                    ? ServiceResultBean.error(i18nHelper.getText("common.test-issue-not-found"), ErrorCollection.Reason.NOT_FOUND)
                    : ServiceResultBean.error(i18nHelper.getText("public-rest-api.not-testkey", issue.getKey()), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if(! permissionService.hasEditPermission(issue)) {
            return  ServiceResultBean.error(i18nHelper.getText("common.error.issue.permission", issue.getKey()),
                                            ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return validateVersion(issue, versionId);
    }

    /**
     * Extends the plain lookup with two write-only rules, Cucumber version and not archived. They
     * are checked in that order, so an archived non-Cucumber version reports the Cucumber error.
     */
    private ServiceResultBean<TestVersion> validateVersion(Issue issue, Integer versionId){
        Optional<TestVersion> testVersionOptional = findTestVersion(issue, versionId);
        if(! testVersionOptional.isPresent()){
            // When the default version was sought, versionId is null and the message is formatted
            // with that null.
            return ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-not-found", versionId), ErrorCollection.Reason.NOT_FOUND);
        }

        if(! testVersionManager.isCucumberVersion(testVersionOptional.get().getID())){
            return ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-are-not-cucumber"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (testVersionManager.isArchived(testVersionOptional.get().getID())) {
            return ServiceResultBean.error(i18nHelper.getText("test-version-archived.title"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return ServiceResultBean.success(testVersionOptional.get());
    }

    /**
     * Read path: view permission is enough, and neither the Cucumber nor the archived check
     * applies, so archived versions stay readable. An empty result from getDefinitionOrDefault
     * becomes a server error.
     */
    @Override
    public ServiceResultBean<CucumberDefinitionBean> findDefinition(final long issueId, final Integer versionId) {
        Issue issue = issueManager.getIssueObject(issueId);
        ServiceResultBean<TestVersion> testVersionServiceResultBean = resolveViewableVersion(issue, versionId);
        if (testVersionServiceResultBean.hasErrors()) {
            return ServiceResultBean.error(testVersionServiceResultBean.getErrorCollection());
        }
        Optional<CucumberDefinitionBean> cucumberDefinitionBeanOptional = cucumberDefinitionManager
                .getDefinitionOrDefault(issue.getId(), testVersionServiceResultBean.getResult().getID());
        return cucumberDefinitionBeanOptional.map(ServiceResultBean::success)
                .orElse(ServiceResultBean.error(i18nHelper.getText("raven.cucumber-definition.find.fail"),
                                                ErrorCollection.Reason.SERVER_ERROR));

    }

    /**
     * Mirrors resolveEditableVersion, but checks view permission and ends in the plain lookup of
     * resolveVersion.
     */
    private ServiceResultBean<TestVersion> resolveViewableVersion(final Issue issue, final Integer versionId) {
        if(! issueTypeService.isTest(issue)){
            return issue == null ? ServiceResultBean.error(i18nHelper.getText("common.test-issue-not-found"), ErrorCollection.Reason.NOT_FOUND)
                                 : ServiceResultBean.error(i18nHelper.getText("public-rest-api.not-testkey", issue.getKey()), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if(! permissionService.hasViewPermission(issue)) {
            return  ServiceResultBean.error(i18nHelper.getText("common.error.issue.permission", issue.getKey()), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return resolveVersion(issue, versionId);
    }

    private ServiceResultBean<TestVersion> resolveVersion(Issue issue, Integer versionId){
        Optional<TestVersion> testVersionOptional = findTestVersion(issue, versionId);
        if(! testVersionOptional.isPresent()){
            return ServiceResultBean.error(i18nHelper.getText("raven.test-case-version.versions-not-found", versionId), ErrorCollection.Reason.NOT_FOUND);
        }
        return ServiceResultBean.success(testVersionOptional.get());
    }

    /**
     * Finishes a create. It first updates the test version with the bean's entity id and version
     * id, then validates the steps. For the default version only, it writes the steps to the
     * issue, updates the version again with the issue id, and syncs the automated test type. A
     * step error returns VALIDATION_FAILED before any issue field is touched, but after the first
     * updateTestVersion call has run.
     */
    private ServiceResultBean<CucumberDefinitionBean> saveDefinition(final Issue issue, final TestVersion testVersion,
                                                                     final CucumberDefinitionBean cucumberDefinitionBean){
        testVersionManager.updateTestVersion(cucumberDefinitionBean.getEntityId(), cucumberDefinitionBean.getTestVersionId());
        Optional<RavenError<String>> errorCollection = validateAutomatedSteps(issue, cucumberDefinitionBean.getValue(),
                                                                              testVersion.getID());
        if (errorCollection.isPresent()) {
            // Error values are joined with commas; for example, [x, y] becomes x,y.
            return ServiceResultBean.error(String.join(",", errorCollection.get().getValues()),
                                           ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Only the default version is mirrored into the issue's custom fields
        if(testVersion.getIsDefault()){
                customFieldValueProvider.setTestSteps(issue, cucumberDefinitionBean.getValue());
                testVersionManager.updateTestVersion(issue.getId(), testVersion.getID());
                syncAutomatedDefinition(issue, testVersion.getID());
        }
        return ServiceResultBean.success(cucumberDefinitionBean);

    }

    /**
     * Used after a copy: it repeats the step validation and default-version mirroring of
     * saveDefinition, but makes no updateTestVersion call.
     */
    private ServiceResultBean<CucumberDefinitionBean> persistDefinition(final Issue issue, final TestVersion testVersion,
                                                                        final CucumberDefinitionBean cucumberDefinitionBean){
        Optional<RavenError<String>> errorCollection = validateAutomatedSteps(issue, cucumberDefinitionBean.getValue(), testVersion.getID());
        if (errorCollection.isPresent()) {
            return ServiceResultBean.error(String.join(",",errorCollection.get().getValues()), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if(testVersion.getIsDefault()){
                customFieldValueProvider.setTestSteps(issue, cucumberDefinitionBean.getValue());
                syncAutomatedDefinition(issue, testVersion.getID());
        }
        return ServiceResultBean.success(cucumberDefinitionBean);
    }

    /**
     * The automated test type is written only when the version is both editable and the default;
     * in every other case this is a no-op.
     */
    private void setDefaultOptionValue(Issue issue, TestVersion testVersion, Long optionId){
        if(! testVersionManager.isEditable(testVersion)){
            return;
        }

        if(testVersion.getIsDefault()){
            customFieldValueProvider.setAutomatedTestType(issue, optionId);
        }
    }

    /**
     * Copy between two versions of one issue, allowed only when the enterprise check passes. After
     * the issue, edit permission and both-Cucumber checks, the manager copies the definition.
     * Precondition links are copied whether or not that copy succeeded. Only on success does the
     * target definition go through persistDefinition. The manager's result is returned unchanged,
     * so a step error found there does not make the copy fail.
     */
    @Override
    public OperationResult<String> copyDefinition(long issueId, int fromVersionId, int toVersionId){
        if(! enterpriseService.isXrayEnterprise()){
            return OperationResult.fail(i18nHelper.getText("common.error.not-enterprise"));
        }
        final Issue issue = issueManager.getIssueObject(issueId);
        if (! issueTypeService.isTest(issue)) {
            return issue == null ? OperationResult.fail(i18nHelper.getText("common.test-issue-not-found"))
                                 : OperationResult.fail(i18nHelper.getText("public-rest-api.not-testkey", issue.getKey()));
        }
        if (! permissionService.hasEditPermission(issue)) {
            return OperationResult.fail(i18nHelper.getText("common.error.issue.permission", issue.getKey()));
        }
        if ((! testVersionManager.isCucumberVersion(fromVersionId)) || (! testVersionManager.isCucumberVersion(toVersionId))) {
            return OperationResult.fail(i18nHelper.getText("raven.test-case-version.versions-are-not-generic"));
        }

        final OperationResult operationResult = cucumberDefinitionManager.copyDefinition(issue, fromVersionId, toVersionId);
        copyPreconditionLinks(fromVersionId, toVersionId, issue);
        if (operationResult.isSuccessful()){
            // Both Optionals are unwrapped with get, so after a successful copy the target version
            // and its definition must be found; otherwise NoSuchElementException is thrown.
            persistDefinition(issue, testVersionManager.findVersion(toVersionId).get(),
                              cucumberDefinitionManager.getDefinitionOrDefault(issue.getId(), toVersionId).get());
        }
        return operationResult;
    }

    /**
     * Only outward precondition links of the source version that are Cucumber preconditions are
     * copied. No link call is made when none remain.
     */
    private void copyPreconditionLinks(int fromVersionId, int toVersionId, Issue issue){
        // Example: if the source version links three preconditions and one of them is Cucumber,
        // one issue is linked to the target version.
        List<Issue> preConditions = issueLinkManager.getOutwardPreCondLinkIssues(issue, fromVersionId)
                .stream()
                .filter(customFieldValueProvider :: isCucumberPrecondition)
                .collect(Collectors.toList());
        if(!preConditions.isEmpty()){
            issueLinkManager.createTestPreCondLink(issue,toVersionId, preConditions);
        }
    }

    /**
     * Finds the option of the project's automated test type field whose value equals the scenario
     * type name. A BeanImportException and a null option id both give empty.
     */
    private Optional<Long> findAutomatedOptionId(final Project project, final String value){
        try {
            return Optional.ofNullable(
                    testTypeService.findTestTypeOptionByValue(project, value, CustomFieldKey.AUTOMATED_TEST_TYPE)
                            .getOptionId());
        } catch (BeanImportException e) {
            return Optional.empty();
        }
    }

    @NotNull
    private CustomField getCustomField(CustomFieldKey key) {
        return CustomFieldUtil
                .getCustomFieldSafe(key)
                .orElseThrow(() -> new BeanImportException(
                        i18nHelper.getText("raven.import-exec-results.invalid-custom-field", key.getFieldName())
                ));
    }

    // Without a version id the issue's default version is used
    private Optional<TestVersion> findTestVersion(final Issue issue, final Integer versionId){
        // A given id that matches no version gives empty rather than the default, because
        // orElseGet runs only when versionId is null.
        return Optional.ofNullable(versionId).map(testVersionManager::findVersion).orElseGet(() -> testVersionManager.findDefaultVersion(issue.getId()));
    }
}
