/*
 * Imports option-field-value rows from a backup by translating the row's field, entity and option
 * ids into ids created earlier in the same import, then inserting the translated row. The field id
 * goes through FieldImport's new-field mapping. The entity id goes through either the test-step or
 * the test-run mapping, chosen by the entity type that FieldImport stored for the field. The
 * option id goes through OptionFieldOptImport's mapping. Any failed lookup skips the row with a
 * log entry, so those imports must have recorded their mappings before these rows arrive.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.repository.CustomFieldInserter;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = OptionFieldValue.class)
@RavenComponent
public class OptionFieldValueImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(OptionFieldValueImport.class);

    private final CustomFieldInserter customFieldInserter;

    public OptionFieldValueImport(CustomFieldInserter customFieldInserter) {
        super(OptionFieldValue.class);
        this.customFieldInserter = customFieldInserter;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }

        // Each id is kept only when the backup value is a Long; anything else becomes null and is
        // rejected by the check below.
        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        Long optionFieldOptId = ClassUtil.safeCast(entityValues.get("OPTION_FIELD_OPT_ID"), Long.class).orElse(null);
        Long fieldId = ClassUtil.safeCast(entityValues.get("FIELD_ID"), Long.class).orElse(null);
        Long entityId = ClassUtil.safeCast(entityValues.get("ENTITY_ID"), Long.class).orElse(null);

        if (Stream.of(id, optionFieldOptId, fieldId, entityId)
                .anyMatch(Objects::isNull)) {
            LOG.error("Incorrect entry: {}, {}, {}, {}", id, optionFieldOptId, fieldId, entityId);
            return;
        }

        // A field left out of this import is an expected case, so it is logged at debug level
        // rather than as an error.
        Optional<Long> newFieldId = findMappedId(FieldImport.newFieldKey, fieldId);
        if (!newFieldId.isPresent()) {
            LOG.debug("Option Field Value with backup id={} and fieldId={} will not be created because the Field was not created in the current import",
                    id, fieldId);
            return;
        }

        // This is empty when no entity type was mapped for the field. It is also empty when
        // mapEntityId returns null, because Optional.map turns null into empty, so both cases
        // reach the same error branch.
        Optional<Long> newEntityId = findFieldType(fieldId)
                .map(fieldEntity -> mapEntityId(entityId, fieldEntity));
        if (!newEntityId.isPresent()) {
            LOG.error("Option field value entity could not be mapped");
            return;
        }

        Optional<Long> newRefId = findMappedId(OptionFieldOptImport.customFieldOptionTableName, optionFieldOptId);
        if (!newRefId.isPresent()) {
            LOG.error("Option value field/option could not be mapped");
            return;
        }

        // All three ids are narrowed to int before insertion.
        customFieldInserter.insertOptionFieldValue(
                newFieldId.get().intValue(),
                newEntityId.get().intValue(),
                newRefId.get().intValue());
    }

    /**
     * The mapped value is used as an ordinal into FieldEntity.values(), so a stored 0 selects the
     * first declared constant; the stored value must be a valid ordinal.
     */
    private Optional<FieldEntity> findFieldType(Long fieldId) {
        return findMappedId(FieldImport.entityMapperKey, fieldId)
                .map(typeId -> FieldEntity.values()[typeId.intValue()]);
    }

    /**
     * Any entity type other than TEST_STEP is resolved as a test run.
     */
    private Long mapEntityId(Long entityId, FieldEntity fieldEntity) {
        if (fieldEntity == FieldEntity.TEST_STEP) {
            return findTestStepId(entityId);
        }

        return findTestRunId(entityId);
    }

    /**
     * Returns null rather than empty when no mapping exists, which the caller's Optional.map
     * converts to empty.
     */
    private Long findTestStepId(Long entityId) {
        return findMappedId(TestStepImport.TEST_STEP_KEY, entityId)
                .orElse(null);
    }

    private Long findTestRunId(Long entityId) {
        return findMappedId(TestRunImport.testRunMapperKey, entityId)
                .orElse(null);
    }
}
