/*
 * Builds the template context for the test details section of a Jira issue view. getContextMap
 * starts from the inherited context and takes the issue from the web fragment's "issue" parameter.
 * It then adds either a single "error" warning or the full set of values the view needs: custom
 * field ids, the current test type, the default test version, precondition keys, permission flags
 * and feature switches. The first warning is chosen when any of the four test custom fields cannot
 * be found. The second is chosen when an editor views an issue whose type, steps or path field is
 * not configured for it.
 */
package com.soldara.raven.issue.view.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.util.system.VersionNumber;
import com.google.gson.Gson;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.manager.TestIntegrityManager;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.TestTypeOptions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Context provider for test details view
 *
 */
public class TestDetailsContextProvider extends AbstractRavenContextProvider {

    /**
     * Renderer type id compared against each field layout item to decide whether the test path is
     * shown as plain text.
     */
    private final String JIRA_TEXT_RENDERER_KEY = "jira-text-renderer";

    /**
     * Collaborators supplied through the constructor; each is used only while building the context
     * map in getContextMap.
     */
    private final OptionsManager optionsManager;
    private final RavenIssueLinkManager linkManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final RavenConfiguration ravenConfig;
    private final RavenUserPreferences ravenUserPreferences;
    private final FieldLayoutManager fieldLayoutManager;
    private final EnterpriseService enterpriseService;
    private final TestVersionService testVersionService;
    private final TestVersionManager testVersionManager;
    private final TestIntegrityManager testIntegrityManager;

    /**
     * Shared serializer for the project bean; the precondition key list below is serialized by a
     * separate Gson instance.
     */
    private final Gson gson = new Gson();

    public TestDetailsContextProvider(LicenseService licenseService, PermissionService permissionService,
                                      JiraAuthenticationContext jiraAuthenticationContext, OptionsManager optionsManager,
                                      RavenIssueLinkManager ravenIssueLinkManager, RavenCustomFieldValueProvider customFieldValueProvider,
                                      RavenConfiguration ravenConfig, RavenUserPreferences ravenUserPreferences,
                                      FieldLayoutManager fieldLayoutManager, EnterpriseService enterpriseService,
                                      TestVersionService testVersionService, TestVersionManager testVersionManager, I18nHelper i18n,
                                      TestIntegrityManager testIntegrityManager) {
        // The license, permission, authentication and i18n services go to the base class, which
        // provides the permissionService and getI18n used below.
        super(licenseService, permissionService, jiraAuthenticationContext, i18n);
        this.optionsManager = optionsManager;
        this.linkManager = ravenIssueLinkManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.ravenConfig = ravenConfig;
        this.ravenUserPreferences = ravenUserPreferences;
        this.fieldLayoutManager = fieldLayoutManager;
        this.enterpriseService = enterpriseService;
        this.testVersionService = testVersionService;
        this.testVersionManager = testVersionManager;
        this.testIntegrityManager = testIntegrityManager;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {

        // Base entries are copied first so that the entries added later sit on top of them in the
        // same builder.
        final Map<String, Object> superMap = super.getContextMap(user, jiraHelper);
        final MapBuilder mapBuilder = MapBuilder.newBuilder();
        mapBuilder.addAll(superMap);

        final Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        // Both permission flags are computed up front because the edit flag also decides, below,
        // whether the not-configured warning is shown.
        final boolean isUserAllowedToEdit = this.permissionService.canEdit(issue);
        final boolean isUserAllowedDelete = this.permissionService.canDelete(issue);
        final boolean limitedTestCellHeight = this.ravenConfig.isLimitedTestCellHeight();
        boolean isShowOnboarding = ravenUserPreferences.isShowOnboarding(user);

        // Computed before the custom field checks, so the test kind is read even when the method
        // ends up returning only an error.
        boolean isTypeManual = customFieldValueProvider.getTestKind(issue) == TestType.MANUAL;

        final CustomField testTypeCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        final CustomField testStepCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_STEPS);
        final CustomField manualTestStepCF = CustomFieldUtil.getCustomField(CustomFieldKey.MANUAL_TEST_STEPS);
        final CustomField testPathCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PATH);
        // If any of the four fields is absent, nothing else is added, so the template gets the
        // base entries plus "error" only.
        if (testTypeCF == null || testStepCF == null || testPathCF == null || manualTestStepCF == null) {
            final MessageBean error = new MessageBean(
                    getI18n().getText("view-issue-section.error.custom-fields-missing.title"),
                    getI18n().getText("view-issue-section.error.custom-fields-missing.message"),
                    MessageBean.MessageSeverity.WARNING);
            mapBuilder.add("error", error);
        } else if (isUserAllowedToEdit && (!this.isCustomFieldPresent(testTypeCF, issue)
                || !this.isCustomFieldPresent(testStepCF, issue)
                || !this.isCustomFieldPresent(testPathCF, issue))) {

            // Reached only by users who can edit; a user without edit permission skips this
            // warning and gets the full context even if the type, steps or path field is not
            // configured for the issue. The manual steps field is not part of this check.
            final MessageBean error = new MessageBean(
                    getI18n().getText("view-issue-section.error.custom-fields-not-configured.title"),
                    getI18n().getText("view-issue-section.error.custom-fields-not-configured.message"),
                    MessageBean.MessageSeverity.WARNING);
            mapBuilder.add("error", error);
        } else {
            // The options come from the test type field's configuration relevant to this issue,
            // while the selected option is read through the value provider.
            final Options testTypeFieldOptions = this.optionsManager.getOptions(testTypeCF.getRelevantConfig(issue));
            final Option testTypeValue = this.customFieldValueProvider.getTestTypeOption(issue);
            // Both the id and the name stay null when the issue has no test type selected, and
            // they are passed to the template as null.
            final Long testTypeValueId = (testTypeValue == null) ? null : testTypeValue.getOptionId();
            final String testTypeValueName = (testTypeValue == null) ? null : testTypeValue.getValue();

            // The stored default version is used when present; otherwise the version that the
            // integrity manager resolves for the issue is used instead.
            final TestVersion defaultVersion = this.testVersionManager.findDefaultVersion(issue.getId())
                    .orElseGet(() -> testIntegrityManager.getTestVersion(issue).get());
            final Integer defaultVersionId = defaultVersion.getID();
            final String defaultVersionName = defaultVersion.getName();
            final List<TestVersion> versions = this.testVersionManager.getTestVersionsByIssueId(issue.getId());
            // Keeps only the keys of issues linked outward to the default version as
            // preconditions; these are serialized below as a JSON array of strings, for example
            // ["ABC-1","ABC-2"].
            final List<String> preConditionIssueKeys = this.linkManager.getOutwardDefaultVersionPreCondLinkIssues(issue).stream()
                    .map(Issue::getKey)
                    .collect(Collectors.toList());

            // True when the layout for the issue's project and issue type holds an item whose
            // field name matches the test path key's name and whose renderer is the plain text
            // renderer; any other renderer, or no such item, gives false.
            final boolean renderPathAsText = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueTypeId()).getFieldLayoutItems().stream()
                    .anyMatch(f -> f.getOrderableField().getName().equals(CustomFieldKey.TEST_PATH.getName())
                            && JIRA_TEXT_RENDERER_KEY.equals(f.getRendererType()));
            // Both flags compare against the running Jira build version: for 7.2.5, moveButton is
            // true because 7.2.5 is at least 7.2, and useRichTextEditor is false because it is
            // less than 7.3.
            final VersionNumber jiraVersion = new VersionNumber(new BuildUtilsInfoImpl().getVersion());
            final boolean useRichTextEditor = !jiraVersion.isLessThan(new VersionNumber("7.3"));
            final boolean moveButtonExists = jiraVersion.isGreaterThanOrEquals(new VersionNumber("7.2"));

            Project projectObject = issue.getProjectObject();

            // Keys here are the names the view template reads, and the field entries are the
            // custom field id strings. hasMultipleVersions is true only when the issue has two or
            // more test versions. The three option lists group the test type options by kind, with
            // GENERIC, OTHER and NONE sharing the generic list.
            mapBuilder.add("test-issue-key", issue.getKey()).add("test-issue-id", issue.getId())
                    .add("test-type-field-options", testTypeFieldOptions)
                    .add("test-type-field-id", testTypeCF.getId())
                    .add("test-type-field-value", testTypeValueId).add("test-type-field-value-name", testTypeValueName)
                    .add("test-steps-field-id", testStepCF.getId())
                    .add("manual-steps-field-id", manualTestStepCF.getId())
                    .add("test-path-field-id", testPathCF.getId())
                    .add("test-details-precondition-issue-key", new Gson().toJson(preConditionIssueKeys))
                    .add("canEditTest", isUserAllowedToEdit).add("canDeleteTest", isUserAllowedDelete)
                    .add("limitedTestCellHeight", limitedTestCellHeight)
                    .add("deleteTestDefinition", testVersionService.canDeleteTestDefinition(issue))
                    .add("renderPathAsText", renderPathAsText)
                    .add("useRichTextEditor", useRichTextEditor)
                    .add("moveButton", moveButtonExists)
                    .add("raven-max-upload-size-pretty", RavenAttachmentUtils.getMaxSizePretty())
                    .add("raven-max-upload-size", RavenAttachmentUtils.getMaxSize())
                    .add("isShowOnboarding", isShowOnboarding)
                    .add("isManual", isTypeManual)
                    .add("projectId", projectObject.getId())
                    .add("isXrayEnterprise", enterpriseService.isXrayEnterprise())
                    .add("defaultVersionId", defaultVersionId)
                    .add("ravenParamEntityType", DatasetEntityType.TEST)
                    .add("hasMultipleVersions", versions.size() > 1)
                    .add("defaultVersionId", defaultVersion.getID())
                    .add("defaultVersionName", defaultVersionName)
                    .add("ravenParamEntityType", DatasetEntityType.TEST)
                    .add("manualOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.TEST_TYPE, issue, TestType.MANUAL))
                    .add("cucumberOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.TEST_TYPE, issue, TestType.CUCUMBER))
                    .add("genericOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.TEST_TYPE, issue, 
                        TestType.GENERIC, TestType.OTHER, TestType.NONE))
                    .add("project",  gson.toJson(new RavenProjectBean(projectObject)))
                    .add("steps-library-enabled", this.ravenConfig.isStepsLibraryEnabled());
        }

        // Whichever branch ran, the caller receives one map; the two error branches carry no
        // test-issue-key, field ids or version entries, so those keys are absent from it.
        return mapBuilder.toMap();
    }
}
