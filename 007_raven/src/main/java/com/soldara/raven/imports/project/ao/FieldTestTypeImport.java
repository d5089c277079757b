/*
 * Restores the test types attached to custom fields. Each row's FIELD_ID is translated through the
 * newFieldKey mapping that FieldImport records, and the TEST_TYPE value is added to that field
 * through CustomFieldRepository. That mapping exists only for fields FieldImport created in this
 * import, so Field rows must be handled first. Rows for fields that were matched to existing ones
 * or not imported are skipped.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.customfields.FieldTestType;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = FieldTestType.class)
@RavenComponent
public class FieldTestTypeImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(FieldTestTypeImport.class);

    private final CustomFieldRepository customFieldRepository;

    FieldTestTypeImport(CustomFieldRepository customFieldRepository) {
        super(FieldTestType.class);
        this.customFieldRepository = customFieldRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> value) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) { return; }

        final Long backupFieldId = ClassUtil.safeCast(value.get("FIELD_ID"), Long.class).orElse(null);
        final String testType = ClassUtil.safeCast(value.get("TEST_TYPE"), String.class).orElse(null);

        if (Stream.of(backupFieldId, testType).anyMatch(Objects::isNull)) {
            logger.error("Incorrect entry: {}, {}", backupFieldId, testType);
            return;
        }

        // A missing mapping is logged at debug level rather than as an error, and the row is
        // dropped.
        final Optional<Long> fieldIdOpt = getImportedId(FieldImport.newFieldKey, backupFieldId);
        if (!fieldIdOpt.isPresent()) {
            logger.debug("Field Test Type {} and fieldId={} will not be created because the Field was not imported in the current import", testType, backupFieldId);
            return;
        }

        // The imported id is narrowed to int with intValue, because addTestType takes the field id
        // as an int.
        customFieldRepository.addTestType(fieldIdOpt.get().intValue(), testType);
    }
}
