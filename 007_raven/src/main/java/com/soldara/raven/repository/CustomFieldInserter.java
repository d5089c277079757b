package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;

import java.util.Optional;

/**
 * Writes the rows of the step and test run custom fields as they come from a project import.
 */
@RavenComponent
public interface CustomFieldInserter {

    /**
     * Empty when the insert gives back no row.
     */
    Optional<Field> insertField(String name, String description, long projectId, CustomFieldType2 type,
            FieldEntity entity);

    /**
     * rank orders the options within their field.
     */
    Optional<OptionFieldOpt> insertOption(String value, int fieldId, long rank);

    /**
     * Unlike insertField and insertOption, the row is returned directly, not wrapped in an
     * Optional.
     */
    DataFieldValue insertDataFieldValue(int fieldId, int entityId, String value);

    OptionFieldValue insertOptionFieldValue(int fieldId, int entityId, int optionId);

    /**
     * attachmentHash is stored as given.
     */
    CustomFieldMemento insertMemento(String value, int attachmentHash, int testStepMementoId);

    /**
     * The configuration of a field of the project; a missing flag is false.
     */
    FieldExtCfg insertExtraConfig(String field, Long rank, long projectId, Boolean enabled, Boolean required,
            Boolean deleted);
}
