/*
 * Compares the option values of the test type and precondition type fields in the backup with the
 * options those fields have on this Jira instance. Rows are not inspected one by one; endTable
 * runs the whole check once that table has ended, using the backup's custom field configurations
 * and the option mapper from projectImportMapper. Each backup value missing on the destination
 * adds a localized message to a map in the backup project's overview under
 * CustomTestTypeValidation.TEST_TYPES_VALIDATION_KEY. CustomTestTypeValidation then reports those
 * messages as warnings.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.external.beans.ExternalProject;
import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldConfiguration;
import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldOption;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.imports.project.ao.AbstractEntityImport;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@RavenComponent
public class CustomTestTypePreImport extends AbstractEntityImport {

    private final ProjectManager projectManager;
    private final OptionsManager optionsManager;
    /**
     * Used here to build the message text, so the stored messages are already localized and the
     * validator only copies them.
     */
    private final I18nHelper i18nHelper;

    public CustomTestTypePreImport(ProjectManager projectManager,
                                   OptionsManager optionsManager,
                                   I18nHelper i18nHelper) {
        super(CustomTestType.class);

        this.projectManager = projectManager;
        this.optionsManager = optionsManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> partitionEntry) throws ParseException, AbortImportException {
        // validation is done once the table ends, in endTable
    }

    @Override
    public void endTable(String entityName) {
        // Tables this handler does not handle are skipped, so the check runs only at the end of
        // the custom test type table.
        if (!this.handlesEntity(entityName)) {
            return;
        }

        ExternalProject externalProject = backupProject.getProject();
        // May be null when the project does not exist yet in Jira; validateField then checks the
        // field's scheme for all projects.
        Project project = projectManager.getProjectObjByKey(externalProject.getKey());

        Map<String, String> outputMap = OverviewHandler
                .getOverview(backupProject)
                .getOrCreate(CustomTestTypeValidation.TEST_TYPES_VALIDATION_KEY, HashMap.class);

        // Both checks write into the same map, and its keys are built from field name and value.
        validateTestTypes(externalProject, project, outputMap);
        validatePreconditionTypes(externalProject, project, outputMap);
    }

    /**
     * Validate test types
     * @param externalProject the external project
     * @param project the jira project
     * @param outputMap the global validation container
     */
    private void validateTestTypes(ExternalProject externalProject,
                                   Project project,
                                   Map<String, String> outputMap) {
        // If the field is not present on this instance, there is nothing to compare against and no
        // message is added.
        CustomField field = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        if (field == null) {
            return;
        }

        validateField(externalProject, project, field, outputMap);
    }

    /**
     * Validate precondition types
     * @param externalProject the external project
     * @param project the jira project
     * @param outputMap the global validation container
     */
    private void validatePreconditionTypes(ExternalProject externalProject,
                                           Project project,
                                           Map<String, String> outputMap) {
        // Same rule as for test types: a missing field means nothing is checked.
        CustomField field = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE);
        if (field == null) {
            return;
        }

        validateField(externalProject, project, field, outputMap);
    }

    /**
     * Validate the choices of the field
     * @param externalProject the external project
     * @param project the jira project
     * @param field the field that will be validated
     * @param outputMap the global validation container
     */
    private void validateField(ExternalProject externalProject,
                               Project project,
                               CustomField field,
                               Map<String, String> outputMap) {
        // The field's type key is what ties the destination field to a configuration in the
        // backup.
        String type = field.getCustomFieldType().getKey();

        // try to find the configuration of the field type associated with the project.
        // if none is found, use the first one of that type
        ExternalCustomFieldConfiguration externalConfig =
                findConfigurationByProjectAndType(externalProject.getId(), type)
                        .orElseGet(() -> findConfigurationByType(type).orElse(null));

        if (externalConfig == null) {
            return;
        }

        // These are the backup-side values that are checked against the destination.
        List<ExternalCustomFieldOption> fieldOptions = getCustomFieldOptions(externalConfig);

        // find the configuration scheme of the field for the project, falling back to the one for all projects
        FieldConfigScheme fieldConfigScheme =
                Optional.ofNullable(project).flatMap(p -> findSchemeForProject(field, p.getId()))
                        .orElseGet(() -> findAllProjectsScheme(field).orElse(null));

        if (fieldConfigScheme == null) {
            // there's no field configuration scheme for all projects nor for that specific Jira project
            return;
        }

        String schemeName = fieldConfigScheme.getName();
        // Without a single config there is no option list to compare, so the field is skipped.
        FieldConfig fieldConfig = fieldConfigScheme.getOneAndOnlyConfig();
        if (fieldConfig == null) {
            return;
        }

        // Values are compared exactly: Manual in the backup and manual on the destination counts
        // as missing.
        Set<String> destinationFieldValues = optionsManager.getOptions(fieldConfig).stream()
                .map(Option::getValue)
                .collect(Collectors.toSet());
        // Each missing value adds one message; a value that appears twice in the backup gives the
        // same key, so the message is overwritten rather than duplicated.
        fieldOptions.stream()
                .map(ExternalCustomFieldOption::getValue)
                .filter(v -> !destinationFieldValues.contains(v))
                .forEach(v -> addOptionMessage(field, outputMap, v, schemeName));
    }

    private List<ExternalCustomFieldOption> getCustomFieldOptions(ExternalCustomFieldConfiguration config) {
        // The mapper looks up options by the backup's field config ID, and the result is cast to a
        // list of external options.
        return (List<ExternalCustomFieldOption>) projectImportMapper.getCustomFieldOptionMapper().getParentOptions(config.getFieldConfigId());
    }

    @NotNull
    private Optional<ExternalCustomFieldConfiguration> findConfigurationByProjectAndType(String projectId,
                                                                                         String type) {
        // Project IDs are matched ignoring case. A configuration with no constrained project
        // (null) never matches here, so the type-only lookup picks it up instead.
        return backupProject.getCustomFields()
                .stream()
                .filter(c -> projectId.equalsIgnoreCase(c.getConstrainedProjectId()))
                .filter(c -> c.getCustomField().getTypeKey().equalsIgnoreCase(type))
                .findFirst();
    }

    @NotNull
    private Optional<ExternalCustomFieldConfiguration> findConfigurationByType(String type) {
        // Takes the first configuration of that type in backup order, whatever project it is
        // constrained to.
        return backupProject.getCustomFields()
                .stream()
                .filter(c -> c.getCustomField().getTypeKey().equalsIgnoreCase(type))
                .findFirst();
    }

    @NotNull
    private Optional<FieldConfigScheme> findSchemeForProject(CustomField field, Long projectId) {
        // Takes the first scheme whose associated project IDs include the project; if several
        // match, iteration order decides.
        return field.getConfigurationSchemes()
                .stream()
                .filter(p -> p.getAssociatedProjectIds().contains(projectId))
                .findFirst();
    }

    private Optional<FieldConfigScheme> findAllProjectsScheme(CustomField field) {
        // Used when the project is not in Jira yet or no scheme is tied to it.
        return field.getConfigurationSchemes()
                .stream()
                .filter(FieldConfigScheme::isAllProjects)
                .findFirst();
    }

    private void addOptionMessage(CustomField customField,
                                  Map<String, String> outputMap,
                                  String value,
                                  String schemeName) {
        String customFieldName = customField.getName();
        // For example, field Test Type with value Manual gives the key Test Type:Manual.
        String messageKey = customFieldName + ":" + value;
        // The message names the field, the missing value and the scheme that was checked.
        String text = i18nHelper.getText(
                "raven-import-validation-test-type",
                customFieldName,
                value,
                schemeName
        );
        // Any earlier message for the same field and value is replaced.
        outputMap.put(messageKey, text);
    }
}
