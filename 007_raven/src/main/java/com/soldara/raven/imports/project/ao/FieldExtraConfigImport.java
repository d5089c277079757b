/*
 * Imports extra configuration rows (rank, enabled, required, deleted) for custom fields whose
 * encoded FIELD value names the project being imported. handleEntity validates the row, and the
 * private chain then decodes FIELD, checks its project against the current import, maps that
 * project to its target id, resolves the field id and re-encodes it with the target project before
 * inserting. Numeric field ids are resolved through mappings that FieldImport records under
 * FieldImport.newFieldKey, so those Field rows must be handled before these rows for such ids to
 * match. endTable clears the CustomFieldRepository cache once the table is done.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.repository.CustomFieldInserter;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.CustomFieldDecodedParts;
import com.soldara.raven.util.StepFieldEncoderDecoder;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = FieldExtCfg.class)
@RavenComponent
public class FieldExtraConfigImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(FieldExtraConfigImport.class);

    private final CustomFieldInserter customFieldInserter;
    private final CustomFieldRepository customFieldRepository;

    FieldExtraConfigImport(CustomFieldInserter customFieldInserter, CustomFieldRepository customFieldRepository) {
        super(FieldExtCfg.class);
        this.customFieldInserter = customFieldInserter;
        this.customFieldRepository = customFieldRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> value) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) return;

        final Long id = ClassUtil.safeCast(value.get("ID"), Long.class).orElse(null);
        final String encodedField = ClassUtil.safeCast(value.get("FIELD"), String.class).orElse(null);
        final Long rank = ClassUtil.safeCast(value.get("RANK"), Long.class).orElse(null);
        final Long project = ClassUtil.safeCast(value.get("PROJECT"), Long.class).orElse(null);
        final Boolean enabled = ClassUtil.safeCast(value.get("ENABLED"), Boolean.class).orElse(null);
        final Boolean required = ClassUtil.safeCast(value.get("REQUIRED"), Boolean.class).orElse(null);
        final Boolean deleted = ClassUtil.safeCast(value.get("DELETED"), Boolean.class).orElse(null);

        // ID and PROJECT take part only in this check. DELETED is left out of it, so a null
        // deleted flag still passes through to the insert.
        if (Stream.of(id, encodedField, rank, project, enabled, required).anyMatch(Objects::isNull)) {
            logger.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}",
                    id, encodedField, rank,
                    project, enabled, required, deleted);
            return;
        }

        handleDecodedField(encodedField, rank, enabled, required, deleted);
    }

    @Override
    public void endTable(String tableName) {
        customFieldRepository.clearCache();
    }

    /**
     * A FIELD value that StepFieldEncoderDecoder cannot decode gives an empty Optional, and the
     * row is dropped without logging.
     */
    private void handleDecodedField(String encodedField, Long rank, Boolean enabled, Boolean required, Boolean deleted) {
        StepFieldEncoderDecoder.decode(encodedField)
                .ifPresent(customFieldDecodedParts -> checkProjectAndImport(customFieldDecodedParts, rank, enabled, required, deleted));
    }

    private void checkProjectAndImport(CustomFieldDecodedParts customFieldDecodedParts, Long rank, Boolean enabled, Boolean required, Boolean deleted) {
        final long fieldProjectId = customFieldDecodedParts.getProjectId();

        // The project id embedded in the encoded field is compared with the source-side id of the
        // project being imported, and rows for other projects are ignored. Long.parseLong throws
        // NumberFormatException if that id is not numeric.
        final String currentProjectId = importContext.getProject().getId();
        if (fieldProjectId != Long.parseLong(currentProjectId)) return;

        // The mapped id is the project's id in the target instance. For example, a field encoded
        // with project 10000, imported while project 10000 maps to "10200", is re-encoded with
        // 10200.
        final String mappedCurrentProjectId = this.importMapping.getProjectMapper().getMappedId(currentProjectId);
        if (!NumberUtils.isDigits(mappedCurrentProjectId)) {
            logger.error("invalid mapped project {} {}", currentProjectId, mappedCurrentProjectId);
            return;
        }

        resolveFieldId(customFieldDecodedParts, Long.parseLong(mappedCurrentProjectId), rank, enabled, required, deleted);
    }

    private void resolveFieldId(CustomFieldDecodedParts customFieldDecodedParts, long mappedCurrentProjectId, Long rank, Boolean enabled, Boolean required, Boolean deleted) {
        final String encodedCustomFieldId = customFieldDecodedParts.getId();

        // A non-numeric id is kept as it is and only re-encoded with the target project, because
        // no id mapping is looked up for it.
        if (!NumberUtils.isDigits(encodedCustomFieldId)) {
            logger.info("Non numeric custom field id: {}", encodedCustomFieldId);
            importField(encodedCustomFieldId, customFieldDecodedParts.getFieldType(), mappedCurrentProjectId, rank, enabled, required, deleted);
            return;
        }

        final long customFielId = Long.parseLong(encodedCustomFieldId);

        // Only fields created by this import have a newFieldKey mapping. FieldImport records only
        // fieldKey for fields it matches to existing ones, so their extra config is skipped here.
        getImportedId(FieldImport.newFieldKey, customFielId)
                .ifPresent(importedId -> importWithFieldId(importedId, customFieldDecodedParts.getFieldType(), mappedCurrentProjectId, rank, enabled, required, deleted));
    }

    private void importWithFieldId(Long importedId, CustomFieldType2 fieldType, long mappedCurrentProjectId, Long rank, Boolean enabled, Boolean required, Boolean deleted) {
        importField(String.valueOf(importedId), fieldType, mappedCurrentProjectId, rank, enabled, required, deleted);
    }

    private void importField(String importedId, CustomFieldType2 fieldType, long mappedCurrentProjectId, Long rank, Boolean enabled, Boolean required, Boolean deleted) {
        final String encodedField = StepFieldEncoderDecoder.customEncode(importedId, fieldType, mappedCurrentProjectId);
        // Inserting only when no extra config exists for the encoded field keeps repeated rows
        // from creating duplicates. An existing entry is left unchanged.
        if (!customFieldRepository.findExtraConfig(encodedField).isPresent()) {
            customFieldInserter.insertExtraConfig(encodedField, rank, mappedCurrentProjectId, enabled, required, deleted);
        }
    }
}
