/*
 * Restores dataset size records from a backup during project import. Each row's ENTITY_ID,
 * PARAM_ENTITY_TYPE, SUB_ENTITY_ID, ITERATION_SIZE and PARAMETER_SIZE columns are read and
 * validated, then turned into a DatasetKey through the inherited resolveEntityKey and stored
 * through EntityDatasetRepository as a DatasetIterationCount. A row that fails any check is logged
 * or dropped, and the import goes on to the next row.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.repository.parameterizedtests.EntityDatasetRepository;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.EnumUtils;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = EntityDatasetSize.class)
@RavenComponent
public class EntityDatasetSizeImporter extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(EntityDatasetSizeImporter.class);
    private final EntityDatasetRepository entityDatasetRepository;

    public EntityDatasetSizeImporter(EntityDatasetRepository entityDatasetRepository) {
        super(EntityDatasetSize.class);
        this.entityDatasetRepository = entityDatasetRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> value) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) return;

        // ENTITY_ID is read twice, as a Number and as a Long. Both must be non-null to pass the
        // check below, and only the Long is used to build the key.
        Number id = ClassUtil.safeCast(value.get("ENTITY_ID"), Number.class).orElse(null);
        Long entityId = ClassUtil.safeCast(value.get("ENTITY_ID"), Long.class).orElse(null);
        // SUB_ENTITY_ID is optional: it is left out of the null check and is passed to
        // resolveEntityKey as null when absent.
        Long subEntityId = ClassUtil.safeCast(value.get("SUB_ENTITY_ID"), Long.class).orElse(null);

        String paramEntityTypeStr = ClassUtil.safeCast(value.get("PARAM_ENTITY_TYPE"), String.class).orElse(null);

        DatasetEntityType paramEntityType;
        Number iterationSize = ClassUtil.safeCast(value.get("ITERATION_SIZE"), Number.class).orElse(null);
        Number parameterSize = ClassUtil.safeCast(value.get("PARAMETER_SIZE"), Number.class).orElse(null);

        // A bad row is logged and skipped instead of thrown, so one malformed entry does not abort
        // the whole project import.
        if (id == null || entityId == null || paramEntityTypeStr == null || iterationSize == null || parameterSize == null) {
            logger.error("Incorrect entry: {}, {}, {}, {}, {}.", id, entityId, paramEntityTypeStr, iterationSize, parameterSize);
            return;
        }

        // The name is matched ignoring case, so a value that differs only in letter case from a
        // DatasetEntityType constant still resolves. An unknown name is logged and the row
        // skipped.
        Optional<DatasetEntityType> paramEntityTypeOptional = EnumUtils.safeValueOfIgnoreCase(DatasetEntityType.class, paramEntityTypeStr);
        if (!paramEntityTypeOptional.isPresent()) {
            logger.error("Unable to find ParamEntityType with name: {}", paramEntityTypeStr);
            return;
        }
        paramEntityType = paramEntityTypeOptional.get();

        final Optional<DatasetKey> datasetKeyOptional = resolveEntityKey(entityId, paramEntityType, subEntityId);

        // An empty key means the entity could not be resolved in this import, and the row is
        // dropped here without logging.
        if (!datasetKeyOptional.isPresent()) {
            return;
        }

        // Both sizes are narrowed with intValue, so a value above Integer.MAX_VALUE wraps instead
        // of failing.
        entityDatasetRepository.saveIterationCount(datasetKeyOptional.get(),
                new DatasetIterationCount(iterationSize.intValue(), parameterSize.intValue()));
    }
}
