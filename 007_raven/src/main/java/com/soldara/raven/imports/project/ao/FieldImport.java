/*
 * Imports custom field definitions from a backup and records, under three mapping keys, how each
 * backup field id relates to a field in the target instance. Rows from the project being imported
 * create a new field through CustomFieldInserter and record newFieldKey, fieldKey and
 * entityMapperKey. TEST_STEP and TEST_RUN rows from other projects are instead matched by name and
 * type to fields already in the target, and record only fieldKey and entityMapperKey.
 * FieldExtraConfigImport and FieldTestTypeImport read newFieldKey, so they see only fields created
 * here. endTable reports per-table counts of created test step and test run fields and resets
 * them.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.repository.CustomFieldInserter;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.RavenOptional;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports {@link Field} entities and records the mapping from their backup ids
 * to the ids of the corresponding fields in the target instance.
 */
@RavenTargetClass(targetClass = Field.class)
@RavenComponent
public class FieldImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(FieldImport.class);

    private final CustomFieldInserter customFieldInserter;
    private final CustomFieldRepository customFieldRepository;
    private final I18nHelper i18nHelper;

    /**
     * Counts of fields created in the current table, reported and reset to zero in endTable.
     */
    private final AtomicLong testStepFieldCount = new AtomicLong();
    private final AtomicLong testRunFieldCount = new AtomicLong();

    /**
     * The three mapping keys share a prefix built from the Field table name and differ only by
     * suffix. fieldKey holds every resolved field, newFieldKey holds only fields created by this
     * import, and entityMapperKey holds the FieldEntity ordinal of each field.
     */
    static final String fieldKey = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(Field.class) + "-field";
    static final String newFieldKey = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(Field.class) + "-new-field";
    static final String entityMapperKey = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(Field.class) + "-entity-mapper";

    FieldImport(CustomFieldInserter customFieldInserter, CustomFieldRepository customFieldRepository, I18nHelper i18nHelper) {
        super(Field.class);
        this.customFieldInserter = customFieldInserter;
        this.customFieldRepository = customFieldRepository;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> value) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) return;

        Long backupId = ClassUtil.safeCast(value.get("ID"), Long.class).orElse(null);
        String name = ClassUtil.safeCast(value.get("NAME"), String.class).orElse(null);
        String description = ClassUtil.safeCast(value.get("DESCRIPTION"), String.class).orElse(null);
        Long backupProject = ClassUtil.safeCast(value.get("PROJECT_ID"), Long.class).orElse(null);
        String type = ClassUtil.safeCast(value.get("TYPE"), String.class).orElse(null);
        String entity = ClassUtil.safeCast(value.get("ENTITY"), String.class).orElse(null);

        // DESCRIPTION may be null. All other columns are required, and a row missing one is logged
        // and skipped.
        if (Stream.of(backupId, name, backupProject, type, entity).anyMatch(Objects::isNull)) {
            logger.error("Incorrect entry: {}, {}, {}, {}, {}, {}",
                    backupId, name, description, backupProject, type, entity);
            return;
        }

        final String currentProjectId = importContext.getProject().getId();
        final String stringifiedBackupProject = String.valueOf(backupProject);

        // The backup project is compared as text with the id of the project being imported. For
        // example, backup 10000 with current "10000" takes the create path below, while any other
        // project takes the matching path.
        if (!StringUtils.equals(stringifiedBackupProject, currentProjectId)) {
            final RavenOptional<FieldEntity> optionalFieldEntity = FieldEntity.fromValue(entity);
            if (!optionalFieldEntity.isPresent()) {
                logger.error("Unknown entity type {}", entity);
                return;
            }

            final FieldEntity fieldEntity = optionalFieldEntity.get();
            // Only test step and test run fields of other projects are matched. Fields of other
            // entity types from other projects are ignored.
            switch (fieldEntity) {
                case TEST_STEP:
                    importTestStepField(stringifiedBackupProject, backupId, name, type);
                    return;
                case TEST_RUN:
                    importTestRunField(stringifiedBackupProject, backupId, name, type);
                    return;
                default:
                    return;
            }
        }

        // The created field belongs to the target-side id of the current project. A mapped id that
        // is not all digits is logged and the row skipped.
        final String mappedCurrentProjectId = this.importMapping.getProjectMapper().getMappedId(currentProjectId);
        if (!NumberUtils.isDigits(mappedCurrentProjectId)) {
            logger.error("invalid mapped project {} {}", currentProjectId, mappedCurrentProjectId);
            return;
        }

        importFieldByType(backupId, name, description, Long.parseLong(mappedCurrentProjectId), type, entity);
    }

    @Override
    public void endTable(String tableName) {
        customFieldRepository.clearCache();
        // Results are added once per table, and the counters then return to zero so a later table
        // starts its counts from zero.
        importResults.addResult(testStepFieldCount.get(), i18nHelper.getText("raven-import-results-test-step-custom-fields"));
        importResults.addResult(testRunFieldCount.get(), i18nHelper.getText("raven-import-results-test-run-custom-fields"));
        testStepFieldCount.set(0);
        testRunFieldCount.set(0);
    }

    private void importTestStepField(String stringifiedBackupProject, Long backupId, String name, String type) {
        // The project mapper turns the backup project id into its key, and belongsToStepImport
        // decides from that key whether the field is part of this import.
        if (!belongsToStepImport(importMapping.getProjectMapper().getKey(stringifiedBackupProject))) {
            logger.debug("Test Step Custom Field with backup id={} and name={} will not be created because it does not belong to current project import", backupId, name);
            return;
        }

        createOrImportField(stringifiedBackupProject, backupId, name, type, FieldEntity.TEST_STEP);
    }

    private void importTestRunField(String stringifiedBackupProject, Long backupId, String name, String type) {
        if (!belongsToRunImport(importMapping.getProjectMapper().getKey(stringifiedBackupProject))) {
            logger.debug("Test Run Custom Field with backup id={} and name={} will not be created because it does not belong to current project import", backupId, name);
            return;
        }

        createOrImportField(stringifiedBackupProject, backupId, name, type, FieldEntity.TEST_RUN);
    }

    private void createOrImportField(String stringifiedBackupProject, Long backupId, String name, String type, FieldEntity fieldEntity) {
        // The mapper is asked here for the backup project's target id, not the current project's,
        // because the field must already exist in that other project in the target.
        final String projectKey = importMapping.getProjectMapper().getKey(stringifiedBackupProject);
        logger.debug("[Jira-Target dependency] Adding field {} of project {} to FIELD_MAPPER", name, projectKey);
        final String jiraSourceMappedCurrentProjectId = this.importMapping.getProjectMapper().getMappedId(stringifiedBackupProject);
        if (!NumberUtils.isDigits(jiraSourceMappedCurrentProjectId)) {
            logger.error("invalid jira target project id {}", jiraSourceMappedCurrentProjectId);
            return;
        }

        final RavenOptional<CustomFieldType2> optionalFieldType = CustomFieldType2.fromValue(type);
        if (!optionalFieldType.isPresent()) {
            logger.error("invalid field type: {}", type);
            return;
        }

        // A field counts as the same only if project, entity and name match and its type equals
        // the backup type. A renamed or retyped field therefore yields empty.
        final Optional<Integer> mappedId = customFieldRepository.findField(Long.parseLong(jiraSourceMappedCurrentProjectId), fieldEntity, name)
                .filter(field -> field.getType() == optionalFieldType.get())
                .map(Field::getID);

        if (!mappedId.isPresent()) {
            logger.error("Failed to get new id of Field {} type {}, maybe its name or type was changed between project imports.", name, type);
            // A missing test run field is reported as an import error because test run values
            // depend on it. A missing test step field is only logged.
            if (fieldEntity == FieldEntity.TEST_RUN) {
                logger.error("Test Run Custom Field values related with field {} may not be created", name);
                importResults.addError(i18nHelper.getText("raven-import.import.errors.testrunfieldimport"));
            }
            return;
        }

        mappedId.ifPresent((Integer newId) -> {
            // No newFieldKey is recorded here, which is how dependent importers tell matched
            // fields from created ones.
            recordMapping(fieldKey, backupId, newId);
            // The ordinal depends on the declaration order of FieldEntity, so reordering its
            // constants changes what the stored mappings mean.
            recordMapping(entityMapperKey, backupId, fieldEntity.ordinal());
        });
    }

    /**
     * The backupProject argument carries the mapped target project id from handleEntity. The type
     * is parsed here and the entity next; if either fails, it is logged and nothing is created.
     */
    private void importFieldByType(Long backupId, String name, String description, long backupProject, String type, String entity) {
        final RavenOptional<CustomFieldType2> optionalCustomFieldType2 = CustomFieldType2.fromValue(type);
        optionalCustomFieldType2
                .ifPresent(fieldType -> importFieldWithType(backupId, name, description, backupProject, fieldType, entity))
                .ifEmpty(() -> logger.error("invalid field type: {}", type));
    }

    private void importFieldWithType(Long backupId, String name, String description, long backupProject, CustomFieldType2 fieldType, String featureToReference) {
        final RavenOptional<FieldEntity> optionalFieldEntity = FieldEntity.fromValue(featureToReference);
        optionalFieldEntity
                .ifPresent(fieldEntity -> createField(backupId, name, description, backupProject, fieldType, fieldEntity))
                .ifEmpty(() -> logger.error("invalid field feature: {}", featureToReference));
    }

    private void createField(Long backupId, String name, String description, long backupProject, CustomFieldType2 fieldType, FieldEntity fieldEntity) {
        // Mappings and the count are recorded only when the insert returns a field. An empty
        // result leaves no mapping for this backup id.
        customFieldInserter.insertField(name, description, backupProject, fieldType, fieldEntity)
                .map(Field::getID)
                .ifPresent(id -> {
                    countImported(fieldEntity);
                    recordMapping(newFieldKey, backupId, id);
                    recordMapping(fieldKey, backupId, id);
                    recordMapping(entityMapperKey, backupId, fieldEntity.ordinal());
                });
    }

    private void countImported(FieldEntity fieldEntity) {
        // Fields of entities other than test step and test run are created and mapped, but counted
        // in neither total.
        if (fieldEntity == FieldEntity.TEST_STEP) {
            testStepFieldCount.getAndIncrement();
        } else if (fieldEntity == FieldEntity.TEST_RUN) {
            testRunFieldCount.getAndIncrement();
        }
    }
}
