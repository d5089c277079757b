/*
 * Inserts data field values whose field was created by this import. The field ID is translated
 * through FieldImport's newFieldKey mapping. The FieldEntity ordinal saved under
 * FieldImport.entityMapperKey decides how the entity ID is translated: through TestStepImport for
 * test steps, or through TestRunImport for anything else. Rows lacking either translation are
 * skipped.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.repository.CustomFieldInserter;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(DataFieldValue.class)
public class DataFieldValueImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(DataFieldValueImport.class);
    private final CustomFieldInserter customFieldInserter;

    public DataFieldValueImport(CustomFieldInserter customFieldInserter) {
        super(DataFieldValue.class);
        this.customFieldInserter = customFieldInserter;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) throws ParseException, AbortImportException {
        if (!handlesEntity(tableName)) {
            return;
        }

        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<String> valueOp = ClassUtil.safeCast(row.get("VALUE"), String.class);
        final Optional<Long> fieldIdOpt = ClassUtil.safeCast(row.get("FIELD_ID"), Long.class);
        final Optional<Long> entityIdOpt = ClassUtil.safeCast(row.get("ENTITY_ID"), Long.class);


        final Long oldId = oldIdOpt.orElse(null);
        final String value = valueOp.orElse(null);
        final Long fieldId = fieldIdOpt.orElse(null);
        final Long entityId = entityIdOpt.orElse(null);

        // VALUE is left out of this check, so a row with a null value is still inserted.
        if (Stream.of(oldId, fieldId, entityId).anyMatch(Objects::isNull)) {
            logger.error("Incorrect entry: {}, {}, {}, {}", oldIdOpt.orElse(null), valueOp.orElse(null), fieldIdOpt.orElse(null), entityIdOpt.orElse(null));
            return;
        }

        // A missing mapping under newFieldKey is logged at debug level, not as an error, and the
        // row is skipped.
        Optional<Long> mappedFieldIdOpt = findNewId(FieldImport.newFieldKey, fieldId);

        if (!mappedFieldIdOpt.isPresent()) {
            logger.debug("Data Field Value with backup id={} and fieldId={} will not be created because the Field was not created in the current import", oldId, fieldId);
            return;
        }

        // Optional.map turns the null returned by mapEntityId into empty. So an empty result
        // covers both a missing entity type and a missing entity mapping.
        Optional<Long> mappedEntityIdOpt = findFieldType(fieldId)
            .map(fieldEntity -> mapEntityId(entityId, fieldEntity));

        if (!mappedEntityIdOpt.isPresent()) {
            logger.error("Data field value entity could not be mapped");
            return;
        }

        customFieldInserter.insertDataFieldValue(
            mappedFieldIdOpt.get().intValue(),
            mappedEntityIdOpt.get().intValue(),
            value
        );
    }

    /**
     * The saved number is an index into FieldEntity.values(); for example, 0 selects the first
     * constant.
     */
    private Optional<FieldEntity> findFieldType(Long fieldId) {
        return findNewId(
            FieldImport.entityMapperKey,
            fieldId
        ).map(fieldEntity ->
            FieldEntity.values()[fieldEntity.intValue()]
        );
    }

    /**
     * Only TEST_STEP uses the test step mapping; every other FieldEntity is mapped as a test run.
     */
    private Long mapEntityId(Long entityId, FieldEntity fieldEntity) {
        if (fieldEntity == FieldEntity.TEST_STEP) {
            return mapTestStepId(entityId);
        }

        return mapTestRunId(entityId);
    }

    /**
     * Returns null rather than empty when unmapped, so the caller's Optional.map can turn it into
     * an empty result.
     */
    private Long mapTestStepId(Long entityId) {
        return findNewId(
            TestStepImport.TEST_STEP_KEY,
            entityId
        ).orElse(null);
    }

    /**
     * Uses the mapping saved by TestRunImport, returning null when it has none.
     */
    private Long mapTestRunId(Long entityId) {
        return findNewId(
            TestRunImport.testRunMapperKey,
            entityId
        ).orElse(null);
    }
}
