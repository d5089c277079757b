/*
 * Restores links between automated steps and automated labels. Both backup IDs are translated
 * through mappings saved earlier: steps by AutomatedStepImport and labels by AutomatedLabelImport,
 * under their key constants. Only when both translations exist is the pair passed to the
 * repository's find-or-create call.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.AutomatedStepLabel;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(AutomatedStepLabel.class)
public class AutomatedStepLabelImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(AutomatedStepLabelImport.class);

    private final AutomatedStepLibraryRepository automatedStepLibraryRepository;

    public AutomatedStepLabelImport(final AutomatedStepLibraryRepository automatedStepLibraryRepository) {
        super(AutomatedStepLabel.class);
        this.automatedStepLibraryRepository = automatedStepLibraryRepository;
    }

    @Override
    public void handleEntity(final String tableName, final Map<String, Object> row) {
        if (!handlesEntity(tableName)) {
            return;
        }

        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<Long> oldStepIdOpt = ClassUtil.safeCast(row.get("AUTOMATED_STEP_ID"), Long.class);
        final Optional<Long> oldLabelIdOpt = ClassUtil.safeCast(row.get("AUTOMATED_LABEL_ID"), Long.class);

        // All three columns are required, although the row's own ID only appears in the log,
        // because no mapping is saved for label links.
        if (!oldIdOpt.isPresent() || !oldStepIdOpt.isPresent() || !oldLabelIdOpt.isPresent()) {
            logger.error("Incorrect entry: {}, {}, {}", oldIdOpt.orElse(null), oldStepIdOpt.orElse(null), oldLabelIdOpt.orElse(null));
            return;
        }

        final Optional<Long> newStepIdOpt = findNewId(
            AutomatedStepImport.automatedStepEventName,
            oldStepIdOpt.get()
        );

        final Optional<Long> newLabelIdOpt = findNewId(
            AutomatedLabelImport.automatedLabelEventName,
            oldLabelIdOpt.get()
        );

        // A step or label without a saved mapping makes the row drop without a log entry, unlike
        // rows with missing columns.
        if (!newStepIdOpt.isPresent() || !newLabelIdOpt.isPresent()) {
            // nothing to import
            return;
        }

        // Use the new ID to add the label
        automatedStepLibraryRepository.findOrCreateStepLabel(
            newStepIdOpt.get(), newLabelIdOpt.get()
        );
    }

}
