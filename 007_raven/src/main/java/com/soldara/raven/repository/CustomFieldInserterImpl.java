package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;

import java.util.Optional;

import net.java.ao.DBParam;

/**
 * Each insert writes exactly one row with the values given. Nothing is looked up first, and no
 * existing row is checked or reused.
 */
public class CustomFieldInserterImpl implements CustomFieldInserter {

    private final ActiveObjects activeObjects;

    public CustomFieldInserterImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<Field> insertField(String name, String description, long projectId, CustomFieldType2 type,
            FieldEntity entity) {
        // ofNullable turns a null from create into an empty Optional, not a null return.
        return Optional.ofNullable(activeObjects.create(Field.class,
                new DBParam(Field.NAME, name),
                new DBParam(Field.DESCRIPTION, description),
                new DBParam(Field.PROJECT_ID, projectId),
                new DBParam(Field.TYPE, type),
                new DBParam(Field.ENTITY, entity)));
    }

    @Override
    public Optional<OptionFieldOpt> insertOption(String value, int fieldId, long rank) {
        // Same null handling as insertField. The rank is stored as given, without checking other
        // options of the field.
        return Optional.ofNullable(activeObjects.create(OptionFieldOpt.class,
                new DBParam(OptionFieldOpt.VALUE, value),
                new DBParam(OptionFieldOpt.RANK, rank),
                new DBParam(OptionFieldOpt.FIELD_ID, fieldId)));
    }

    @Override
    public DataFieldValue insertDataFieldValue(int fieldId, int entityId, String value) {
        // fieldId and entityId are written as given; no check that the field or entity exists.
        return activeObjects.create(DataFieldValue.class,
                new DBParam(DataFieldValue.FIELD_ID, fieldId),
                new DBParam(DataFieldValue.ENTITY_ID, entityId),
                new DBParam(DataFieldValue.VALUE, value));
    }

    @Override
    public OptionFieldValue insertOptionFieldValue(int fieldId, int entityId, int optionId) {
        // optionId is written without checking that the option belongs to fieldId.
        return activeObjects.create(OptionFieldValue.class,
                new DBParam(OptionFieldValue.FIELD_ID, fieldId),
                new DBParam(OptionFieldValue.ENTITY_ID, entityId),
                new DBParam(OptionFieldValue.OPTION_FIELD_OPT_ID, optionId));
    }

    @Override
    public CustomFieldMemento insertMemento(String value, int attachmentHash, int testStepMementoId) {
        // testStepMementoId ties this row to its test step memento.
        return activeObjects.create(CustomFieldMemento.class,
                new DBParam(CustomFieldMemento.VALUE, value),
                new DBParam(CustomFieldMemento.ATTACHMENT_HASH, attachmentHash),
                new DBParam(CustomFieldMemento.TEST_STEP_MEMENTO_ID, testStepMementoId));
    }

    @Override
    public FieldExtCfg insertExtraConfig(String field, Long rank, long projectId, Boolean enabled, Boolean required,
            Boolean deleted) {
        // A null rank is stored as 0. Boolean.TRUE.equals turns null and FALSE alike into false.
        // For example, enabled=null, required=TRUE, deleted=FALSE stores false, true, false.
        return activeObjects.create(FieldExtCfg.class,
                new DBParam(FieldExtCfg.FIELD, field),
                new DBParam(FieldExtCfg.RANK, rank == null ? 0L : rank),
                new DBParam(FieldExtCfg.PROJECT, projectId),
                new DBParam(FieldExtCfg.ENABLED, Boolean.TRUE.equals(enabled)),
                new DBParam(FieldExtCfg.REQUIRED, Boolean.TRUE.equals(required)),
                new DBParam(FieldExtCfg.DELETED, Boolean.TRUE.equals(deleted)));
    }
}
