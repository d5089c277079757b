package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.AutomatedLabel;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports backup rows of step library labels for the project being imported, recording old-to-new
 * label ids under automatedLabelEventName for AutomatedStepLabelImport.
 */
@RavenComponent
@RavenTargetClass(AutomatedLabel.class)
public class AutomatedLabelImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(AutomatedLabelImport.class);

    static final String automatedLabelEventName =
        "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(AutomatedLabel.class)
            + "-new-automated-label";

    private final AutomatedStepLibraryRepository automatedStepLibraryRepository;

    public AutomatedLabelImport(AutomatedStepLibraryRepository automatedStepLibraryRepository) {
        super(AutomatedLabel.class);
        this.automatedStepLibraryRepository = automatedStepLibraryRepository;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) {
        if (!handlesEntity(tableName)) {
            return;
        }

        // ID, ENTITY_ID and NAME are all required; a row missing any of them is logged and
        // skipped.
        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<Long> entityIdOpt = ClassUtil.safeCast(row.get("ENTITY_ID"), Long.class);
        final Optional<String> nameOpt = ClassUtil.safeCast(row.get("NAME"), String.class);

        if (!oldIdOpt.isPresent() || !entityIdOpt.isPresent() || !nameOpt.isPresent()) {
            logger.error("Incorrect entry: {}, {}, {}", oldIdOpt.orElse(null), entityIdOpt.orElse(null), nameOpt.orElse(null));
            return;
        }

        String backupProjectId = backupProject.getProject().getId();
        // ENTITY_ID holds the owning project id, so labels of other projects in the backup are
        // ignored.
        if (!entityIdOpt.get().equals(Long.valueOf(backupProjectId))) {
            return;
        }

        // The label is made under the imported project's new id. findOrCreateLabel is called once
        // per label row and the result keyed by name.
        String mappedProjectId = projectImportMapper.getProjectMapper().getMappedId(backupProjectId);
        automatedStepLibraryRepository.findOrCreateLabel(Long.valueOf(mappedProjectId), nameOpt.get())
            .map(AutomatedLabel::getID)
            .ifPresent(newId -> saveIdMapping(automatedLabelEventName, oldIdOpt.get(), newId));
    }
}
