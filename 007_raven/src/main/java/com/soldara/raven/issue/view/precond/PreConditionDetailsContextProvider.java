/*
 * Builds the context for the precondition details panel on top of the shared license and
 * permission map. getContextMap chooses one outcome: a warning when either precondition custom
 * field does not exist, a warning when an editor's edit screen lacks either field, or the full
 * panel data. The full branch can still stop with a warning if the selected type option maps to no
 * custom test type. Otherwise it adds the field options, the selected option id, the raw and
 * rendered conditions text, renderer and editor flags, per-test-type option lists as JSON, and the
 * project as JSON.
 */
package com.soldara.raven.issue.view.precond;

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
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.TestTypeOptions;
import com.soldara.raven.util.TextUtils;

import java.util.Map;
import java.util.Optional;

public class PreConditionDetailsContextProvider extends AbstractRavenContextProvider {
    /**
     * Renderer type that marks the conditions field as plain text in the issue's field layout.
     */
    private final String JIRA_TEXT_RENDERER_KEY = "jira-text-renderer";
    private final OptionsManager optionsManager;
    private final RavenCustomFieldValueProvider valueProvider;
    private final RavenConfiguration ravenConfig;
    /**
     * Serializes the project bean into the "project" JSON string.
     */
    private final Gson gson = new Gson();
    private final FieldLayoutManager fieldLayoutManager;
    private final CustomTestTypeManager customTestTypeManager;

    public PreConditionDetailsContextProvider(
            LicenseService licenseService,
            PermissionService permissionService,
            JiraAuthenticationContext jiraAuthenticationContext,
            OptionsManager optionsManager,
            RavenCustomFieldValueProvider valueProvider,
            RavenConfiguration ravenConfig,
            FieldLayoutManager fieldLayoutManager,
            final I18nHelper i18n,
            CustomTestTypeManager customTestTypeManager) {
        super(licenseService, permissionService, jiraAuthenticationContext, i18n);
        this.optionsManager = optionsManager;
        this.valueProvider = valueProvider;
        this.ravenConfig = ravenConfig;
        this.fieldLayoutManager = fieldLayoutManager;
        this.customTestTypeManager = customTestTypeManager;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map<String, Object> contextMap = super.getContextMap(applicationUser, jiraHelper);
        MapBuilder mapBuilder = MapBuilder.newBuilder();
        mapBuilder.addAll(contextMap);

        Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");
        // The same edit flag decides whether the screen check runs and is passed on as
        // "canEditPreCondition".
        boolean canEditIssue = permissionService.canEditIssue(currentIssue);

        CustomField typeField = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE);
        CustomField conditionsField = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_CONDITIONS);
        // Both fields must exist in the instance; a missing one stops the panel with a warning
        // instead of data.
        if (typeField == null || conditionsField == null) {
            mapBuilder.add("error", new MessageBean(
                    getI18n().getText("view-issue-section.error.custom-fields-missing.title"),
                    getI18n().getText("view-issue-section.error.custom-fields-missing.message"),
                    MessageBean.MessageSeverity.WARNING));

        } else if (canEditIssue && (!isCustomFieldPresent(typeField, currentIssue) || !isCustomFieldPresent(conditionsField, currentIssue))) {
            // Reached only for users who can edit, so read-only viewers skip the screen-placement
            // check and go straight to the data branch.
            mapBuilder.add("error", new MessageBean(
                    getI18n().getText("view-issue-section.error.custom-fields-not-configured.title"),
                    getI18n().getText("view-issue-section.error.custom-fields-not-configured.message"),
                    MessageBean.MessageSeverity.WARNING));
        } else {
            // Options come from the field configuration that applies to this issue's context.
            Options typeFieldOptions = optionsManager.getOptions(typeField.getRelevantConfig(currentIssue));

            Option typeOption = valueProvider.getPreconditionTypeOption(currentIssue);
            // Stays null when the issue has no type selected; that null is passed to the lookup
            // and into the warning text.
            Long selectedOptionId = typeOption == null ? null : typeOption.getOptionId();

            Optional<CustomTestType> customTestTypeOptional = customTestTypeManager.getByOptionId(selectedOptionId);
            // A selected option without a matching custom test type gives a warning that includes
            // the option id, and no panel data is added.
            if (!customTestTypeOptional.isPresent()) {
                mapBuilder.add("error", new MessageBean(
                        getI18n().getText("view-issue-section.error.test-type-kind-missing.title"),
                        getI18n().getText("view-issue-section.error.test-type-kind-not-configured.message", selectedOptionId),
                        MessageBean.MessageSeverity.WARNING));
            } else {
                String testTypeKind = customTestTypeOptional.get().getKind();

                String rawValue = valueProvider.getPreconditionConditions(currentIssue);
                // The raw wiki markup is kept alongside the HTML, so the panel can show the
                // rendered form and still edit the source.
                String renderedValue = TextUtils.renderWikiFieldToHTML(rawValue, currentIssue.getId());

                //returns project associated to the current precondition
                Project project = currentIssue.getProjectObject();

                // True only when some layout item is the conditions field by name and uses the
                // plain-text renderer; a wiki renderer, or no matching item, gives false.
                final boolean renderPreConditionsAsText = fieldLayoutManager
                        .getFieldLayout(currentIssue.getProjectObject(), currentIssue.getIssueTypeId())
                        .getFieldLayoutItems()
                        .stream()
                        .anyMatch(item -> item.getOrderableField().getName().equals(CustomFieldKey.PRECONDITION_CONDITIONS.getName()) && JIRA_TEXT_RENDERER_KEY.equals(item.getRendererType()));

                final String jiraVersion = new BuildUtilsInfoImpl().getVersion();

                // Editor choice depends on the running Jira version: "7.2.4" is below "7.3", so
                // the flag is false, while "8.13.0" gives true.
                final boolean useRichTextEditor = !(new VersionNumber(jiraVersion).isLessThan(new VersionNumber("7.3")));

                // The three option lists split the type field's options by test type, with
                // GENERIC, OTHER and NONE grouped into "genericOptions".
                mapBuilder.add("precondition-issue-key", currentIssue.getKey())
                        .add("precondition-issue-id", currentIssue.getId())
                        .add("precondition-type-field-options", typeFieldOptions)
                        .add("precondition-type-field", typeField.getId())
                        .add("precondition-type-field-value", selectedOptionId)
                        .add("precondition-condition-field", conditionsField.getId())
                        .add("precondition-condition-field-raw-value", rawValue)
                        .add("precondition-condition-field-rendered-value", renderedValue)
                        .add("canEditPreCondition", canEditIssue)
                        .add("ravenParamEntityType", DatasetEntityType.TEST)
                        .add("renderPreConditionsAsText", renderPreConditionsAsText)
                        .add("useRichTextEditor", useRichTextEditor)
                        .add("manualOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.PRECONDITION_TYPE, currentIssue, TestType.MANUAL))
                        .add("cucumberOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.PRECONDITION_TYPE, currentIssue, TestType.CUCUMBER))
                        .add("genericOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.PRECONDITION_TYPE, currentIssue, TestType.GENERIC, TestType.OTHER, TestType.NONE))
                        .add("project", gson.toJson(new RavenProjectBean(project)))
                        .add("steps-library-enabled", ravenConfig.isStepsLibraryEnabled())
                        .add("testTypeKind", testTypeKind);
            }
        }

        return mapBuilder.toMap();
    }
}
