/*
 * Validates and carries out configuration changes to custom fields, then hands the storage work to
 * RavenFieldManager. Most mutating operations first resolve the field's project and check the
 * configure permission, and return a failed OperationResult with the denial message if that check
 * fails. Entity-specific validation, verification and creation preparation are delegated to the
 * field's FieldEntity, using FieldTypeHelper. Deleting, and a sync that enables or disables a
 * field, take the field's values grouped by step before the change and publish them in an event.
 * saveField and removeField skip those events.
 */
package com.soldara.raven.service.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.customfields.ConfigResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.customfield.bean.CustomFieldValue2;
import com.soldara.raven.event.RavenFieldDeleteEvent;
import com.soldara.raven.event.RavenFieldDisableEvent;
import com.soldara.raven.event.RavenFieldEnableEvent;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldConfigService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class RavenFieldConfigServiceImpl implements RavenFieldConfigService {

    private final RavenFieldManager ravenFieldManager;
    private final FieldTypeHelper fieldTypeHelper;
    private final ProjectManager projectManager;
    private final EventPublisher eventPublisher;
    private final PermissionService permissionService;
    /**
     * Used only to build the permission-denied messages in getTestStepConfig and getTestRunConfig.
     */
    private final I18nHelper i18nHelper;

    public RavenFieldConfigServiceImpl(RavenFieldManager ravenFieldManager, FieldTypeHelper fieldTypeHelper
            , ProjectManager projectManager, EventPublisher eventPublisher, PermissionService permissionService, I18nHelper i18nHelper) {
        this.ravenFieldManager = ravenFieldManager;
        this.fieldTypeHelper = fieldTypeHelper;
        this.projectManager = projectManager;
        this.eventPublisher = eventPublisher;
        this.permissionService = permissionService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public OperationResult<String> deleteField(CustomFieldBean fieldBean) {
        // The same guard opens every mutating method: project lookup plus permission check, with
        // the entity deciding which permission applies.
        ConfigResultBean result = validateFieldConfig(fieldBean);
        if (!result.isValid()) {
            // If the invalid result has no message, the caller gets a failure with an empty
            // string.
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        // Values are collected before the field is deleted so the event still carries them
        Map<Long, CustomFieldValue2> preDeleteData = ravenFieldManager.groupValuesByStep(fieldBean);
        // The event is attached through peek on the delete result, so it carries the values
        // gathered before the delete along with the same bean that was passed in.
        return ravenFieldManager.deleteField(fieldBean)
                .peek(name -> publishDeleteEvent(fieldBean, preDeleteData));
    }

    private void publishDeleteEvent(CustomFieldBean field, Map<Long, CustomFieldValue2> preDeleteData) {
        eventPublisher.publish(new RavenFieldDeleteEvent(field, preDeleteData));
    }

    @Override
    public OperationResult<String> removeField(CustomFieldBean fieldBean) {
        ConfigResultBean result = validateFieldConfig(fieldBean);
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        // Runs the same deletion as deleteField but does not gather the step values and publishes
        // no RavenFieldDeleteEvent.
        return ravenFieldManager.deleteField(fieldBean);
    }


    @Override
    public OperationResult<CustomFieldBean> syncField(CustomFieldBean field) {
        ConfigResultBean result = validateFieldConfig(field);
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        // After the entity verifies the field, the stored copy is found by id within its project
        // and compared, so enable and disable transitions are noticed here.
        return verifyEntity(field)
                .flatMap(this::resolveProjectField);
    }

    @Override
    public OperationResult<CustomFieldBean> saveField(CustomFieldBean fieldBean) {
        ConfigResultBean result = validateFieldConfig(fieldBean);
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        // Update validation runs here and again nowhere else on this path. The result goes
        // straight to updateField, so, unlike syncField, a change to the enabled flag here
        // publishes no enable or disable event.
        ErrorCollection errors = fieldBean.getEntity().validateUpdate(fieldTypeHelper, fieldBean);
        if (errors.hasAnyErrors()) {
            return failWithErrors(errors);
        }

        return verifyEntity(fieldBean).flatMap(ravenFieldManager::updateField);
    }

    private OperationResult<CustomFieldBean> resolveProjectField(CustomFieldBean field) {
        // getProjectObj returning null becomes the failure "Project not found <id>". This lookup
        // repeats the one done in validateFieldConfig.
        return Optional
                .ofNullable(projectManager.getProjectObj(field.getProjectId()))
                .map(project -> resolveExistingField(project, field))
                .orElseGet(() -> OperationResult.fail("Project not found " + field.getProjectId()));
    }

    private OperationResult<CustomFieldBean> resolveExistingField(Project project, CustomFieldBean field) {
        // A field id missing from the project's list for that entity fails with "Field does not
        // exist <name>".
        return findMatchingField(project, field)
                .map(foundField -> applyFieldUpdate(foundField, field))
                .orElseGet(() -> OperationResult.fail("Field does not exist " + field.getName()));
    }

    private Optional<CustomFieldBean> findMatchingField(Project project, CustomFieldBean queryField) {
        List<CustomFieldBean> projectFields = ravenFieldManager.listProjectFields(project, queryField.getEntity());
        // StringUtils.equals treats two null ids as equal, and only the first match in the
        // manager's list order is used.
        return projectFields.stream()
                .filter(pf -> StringUtils.equals(pf.getId(), queryField.getId()))
                .findFirst();
    }

    /**
     * On an update operation, a disable or enable event must be triggered if
     * the field is being disabled or enabled.
     */
    private OperationResult<CustomFieldBean> applyFieldUpdate(CustomFieldBean oldField, CustomFieldBean newField) {
        // The incoming bean is validated against the entity's update rules before the old and new
        // enabled flags are compared.
        ErrorCollection errors = newField.getEntity().validateUpdate(fieldTypeHelper, newField);

        if (errors.hasAnyErrors()) {
            return failWithErrors(errors);
        }

        // The two checks cannot both be true. An old enabled value of false and a new one of true
        // goes to enableFieldUpdate. If both flags are equal, the field is updated with no event.
        if (isBeingEnabled(oldField, newField)) {
            return enableFieldUpdate(oldField, newField);
        }

        if (isBeingDisabled(oldField, newField)) {
            return disableFieldUpdate(oldField, newField);
        }

        return ravenFieldManager.updateField(newField);
    }

    private OperationResult<CustomFieldBean> disableFieldUpdate(CustomFieldBean oldField, CustomFieldBean newField) {
        // Values are grouped from oldField before updateField runs, so the event reflects the data
        // as it stood while the field was still enabled.
        Map<Long, CustomFieldValue2> preDisablementData = ravenFieldManager.groupValuesByStep(oldField);

        return ravenFieldManager.updateField(newField)
                .peek(disabledFeldId -> publishDisableEvent(newField, preDisablementData));
    }

    private void publishDisableEvent(CustomFieldBean field, Map<Long, CustomFieldValue2> preDisablementData) {
        eventPublisher.publish(new RavenFieldDisableEvent(field, preDisablementData));
    }

    private OperationResult<CustomFieldBean> enableFieldUpdate(CustomFieldBean oldField, CustomFieldBean newField) {
        // As with disabling, the snapshot is taken from the stored field before the update is
        // applied.
        Map<Long, CustomFieldValue2> preEnablementData = ravenFieldManager.groupValuesByStep(oldField);

        return ravenFieldManager.updateField(newField)
                .peek(enabledFeldId -> publishEnableEvent(newField, preEnablementData));
    }

    private void publishEnableEvent(CustomFieldBean field, Map<Long, CustomFieldValue2> preEnablementData) {
        eventPublisher.publish(new RavenFieldEnableEvent(field, preEnablementData));
    }

    private boolean isBeingEnabled(CustomFieldBean oldField, CustomFieldBean newField) {
        return !oldField.getEnabled() && newField.getEnabled();
    }

    private boolean isBeingDisabled(CustomFieldBean oldField, CustomFieldBean newField) {
        return oldField.getEnabled() && !newField.getEnabled();
    }

    private OperationResult<CustomFieldBean> verifyEntity(CustomFieldBean fieldBean) {
        // Whatever value verifyField produces is replaced by the original bean, so callers
        // continue with the same instance that was verified.
        return fieldBean.getEntity().verifyField(this.fieldTypeHelper, fieldBean).map(e -> fieldBean);
    }

    @Override
    public OperationResult<CustomFieldBean> activateField(CustomFieldBean field) {
        ConfigResultBean result = validateFieldConfig(field);
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        ErrorCollection errors = field.getEntity().validateCreate(fieldTypeHelper, field);

        if (errors.hasAnyErrors()) {
            return failWithErrors(errors);
        }

        // createField is reached through flatMap on the prepareCreate result, and the value from
        // prepareCreate is ignored; the field bean itself is what gets created.
        return field.getEntity().prepareCreate(this.fieldTypeHelper, field).flatMap(s -> ravenFieldManager.createField(field));
    }

    @Override
    public OperationResult<CustomFieldBean> updateFieldRecord(CustomFieldBean field, long testEntityId) {
        ConfigResultBean result = validateFieldConfig(field);
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        // The rank change concerns the given field together with testEntityId, which is passed
        // through unchanged. Only the field's project and permission are checked here.
        return ravenFieldManager.updateFieldRank(field, testEntityId);
    }

    @Override
    public List<CustomFieldBean> findFieldsByEntity(Project project, FieldEntity entity) {
        return ravenFieldManager.listProjectFields(project, entity);
    }

    @Override
    public OperationResult<List<FieldOptionBean>> getFieldOptions(CustomFieldBean field) {
        return ravenFieldManager.listFieldOptions(field);
    }

    @Override
    public OperationResult<String> saveOptionMapping(FieldOptionMappingBean mapping) {
        // Permission is judged from the field carried inside the mapping, so its project id and
        // entity decide the outcome.
        ConfigResultBean result = validateFieldConfig(mapping.getField());
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        return ravenFieldManager.updateFieldOptions(mapping);
    }

    @Override
    public Optional<Integer> getTestStepIndex(final CustomFieldBean customFieldBean) {
        return fieldTypeHelper.getFieldOffset(customFieldBean);
    }

    @Override
    public Optional<Integer> getTestRunIndex(final CustomFieldBean customFieldBean) {
        return fieldTypeHelper.getFieldOffset(customFieldBean);
    }

    @Override
    public Optional<Integer> getEntityIndex(final CustomFieldBean customFieldBean) {

        // Only TEST_RUN takes the run branch; every other entity value uses the step index. Both
        // branches currently resolve through fieldTypeHelper.getFieldOffset.
        if (customFieldBean.getEntity() == FieldEntity.TEST_RUN) {
            return getTestRunIndex(customFieldBean);
        } else {
            return getTestStepIndex(customFieldBean);
        }
    }

    @Override
    public OperationResult<Integer> saveFieldOptions(CustomFieldBean field, List<FieldOptionBean> options) {
        ConfigResultBean result = validateFieldConfig(field);
        if (!result.isValid()) {
            return OperationResult.fail(result.getErrorMessage().orElse(""));
        }

        // The options go to mergeFieldOptions as given, after the usual project and permission
        // guard.
        return ravenFieldManager.mergeFieldOptions(field, options);
    }

    @Override
    public ConfigResultBean getTestStepConfig(Project project) {
        // Called back by the field entity during validateFieldForProject. A denial becomes an
        // invalid result whose message is the localized text for the step-fields key.
        return permissionService.canConfigureTestStepFields(project) ? ConfigResultBean.valid()
                : ConfigResultBean.invalid(i18nHelper.getText("raven-test-step-fields.config.no-permissions"));
    }

    @Override
    public ConfigResultBean getTestRunConfig(Project project) {
        return permissionService.canConfigureTestRunFields(project) ? ConfigResultBean.valid()
                : ConfigResultBean.invalid(i18nHelper.getText("raven-test-run-fields.config.no-permissions"));
    }

    @Nonnull
    private OperationResult<CustomFieldBean> failWithErrors(ErrorCollection errors) {
        // All messages are joined with ", ", so ["Name required", "Type invalid"] becomes "Name
        // required, Type invalid".
        return OperationResult.fail(StringUtils.join(errors.getErrorMessages(), ", "));
    }


    private ConfigResultBean validateFieldConfig(CustomFieldBean fieldBean) {
        // A missing project stops validation before the permission check, and the lookup's failure
        // message becomes the invalid result's message.
        OperationResult<Project> projectResult = lookupProject(fieldBean.getProjectId());
        if (projectResult.failed()) {
            return ConfigResultBean.invalid(projectResult.getMessage());
        }

        return validateFieldForProject(fieldBean, projectResult.get());
    }

    private ConfigResultBean validateFieldForProject(CustomFieldBean fieldBean, Project project) {
        // The entity picks which permission check applies by calling back into
        // getTestStepConfig or getTestRunConfig on this service.
        return fieldBean.getEntity().checkConfigPermission(this, project);
    }

    private OperationResult<Project> lookupProject(@Nullable Long prjId) {
        // Both a null id and an id that getProjectObj maps to null end up as an empty Optional, so
        // both fail with "Invalid project id".
        return Optional.ofNullable(prjId)
                .map(projectManager::getProjectObj)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Invalid project id"));
    }

}
