/*
 * Imports automated-step rows for the project being restored. Each row that belongs to the
 * backup's project is found or created in the target project through the step library repository.
 * The pair of its backup ID and the resulting ID is then saved under automatedStepEventName.
 * AutomatedStepIssueImport and AutomatedStepLabelImport read that mapping through findNewId with
 * the same key, so their rows can only be linked to steps this import has already recorded.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(AutomatedStep.class)
public class AutomatedStepImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(AutomatedStepImport.class);

    /**
     * Key for the old-to-new step ID mapping. It is built from a fixed prefix, the table name
     * TableNameSingleton gives for AutomatedStep, and a fixed suffix, and it is package-private so
     * the issue and label importers read the same mapping.
     */
    static final String automatedStepEventName =
        "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(AutomatedStep.class)
            + "-new-automated-step";

    private final AutomatedStepLibraryRepository automatedStepLibraryRepository;

    public AutomatedStepImport(AutomatedStepLibraryRepository automatedStepLibraryRepository) {
        super(AutomatedStep.class);
        this.automatedStepLibraryRepository = automatedStepLibraryRepository;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) {
        // Rows from tables this importer does not handle are ignored.
        if (!handlesEntity(tableName)) {
            return;
        }

        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<Long> entityIdOp = ClassUtil.safeCast(row.get("ENTITY_ID"), Long.class);
        final Optional<String> stepOp = ClassUtil.safeCast(row.get("STEP"), String.class);

        // Only ID and ENTITY_ID are required. A missing STEP passes null as the step text.
        if (!oldIdOpt.isPresent() || !entityIdOp.isPresent()) {
            logger.error("Incorrect entry: {}, {}, {}", oldIdOpt.orElse(null), entityIdOp.orElse(null), stepOp.orElse(null));
            return;
        }

        Long oldId = oldIdOpt.get();
        Long projectId = entityIdOp.get();
        String backupProjectId = ravenTestsPresentCache.getProject().getId();
        // ENTITY_ID holds the backup project ID while the cache holds it as text, so the text is
        // parsed before comparing; for example, ENTITY_ID 10 matches project "10".
        if (!projectId.equals(Long.valueOf(backupProjectId))) {
            // skip if does not belong to the Project we are importing
            return;
        }

        // The step is looked up under the target project's ID from the project mapper. If the
        // repository returns nothing, no mapping is saved and dependent rows are skipped later.
        String mappedProjectId = projectImportMapper.getProjectMapper().getMappedId(backupProjectId);
        // Now we create an ID mapping of the Automated Step object
        // First we need to get the new Id by searching the Automated Step by project and step
        automatedStepLibraryRepository.findOrCreateStep(
            Long.valueOf(mappedProjectId), stepOp.orElse(null)
        ).map(AutomatedStep::getID)
            .ifPresent(newId ->
                saveIdMapping(
                    automatedStepEventName,
                    oldId,
                    newId
                )
            );
    }
}
