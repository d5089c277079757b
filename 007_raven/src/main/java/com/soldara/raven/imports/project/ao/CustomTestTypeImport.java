/*
 * Recreates custom test types for custom field options carried into the target. A row is imported
 * only if its OPTION_ID is among the option mapper's required old IDs, has a mapped ID, and no
 * test type exists yet for the mapped option. The new type is then created for the mapped option
 * with the row's KIND. Because of the existence check, rows whose option already has a type are
 * skipped at debug level instead of creating a second one.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.repository.CustomTestTypeRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(CustomTestType.class)
public class CustomTestTypeImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(CustomTestTypeImport.class);
    private final CustomTestTypeRepository customTestTypeRepository;

    public CustomTestTypeImport(
        final CustomTestTypeRepository customTestTypeRepository
    ) {
        super(CustomTestType.class);
        this.customTestTypeRepository = customTestTypeRepository;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) throws ParseException, AbortImportException {
        if (!handlesEntity(tableName)) {
            return;
        }
        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<Long> optionIdOpt = ClassUtil.safeCast(row.get("OPTION_ID"), Long.class);
        final Optional<String> kindOpt = ClassUtil.safeCast(row.get("KIND"), String.class);

        // All three columns are required; only the row ID is logged when any is missing.
        if (!oldIdOpt.isPresent() || !optionIdOpt.isPresent() || !kindOpt.isPresent()) {
            logger.error("Custom Test Type with id {} has missing attributes. Skipping import.", oldIdOpt.orElse(null));
            return;
        }

        // Only import Test Types whose custom field option is required by this import
        Set<String> requiredOldIds = new HashSet<>(
            projectImportMapper
                .getCustomFieldOptionMapper()
                .getRequiredOldIds()
        );

        // The mapper keys are strings, so the option ID is compared as text; for example,
        // OPTION_ID 10100L becomes "10100".
        if (!requiredOldIds.contains(
            String.valueOf(optionIdOpt.get())
        )) {
            logger.debug("Test Type Option with id {} is not required. Skipping import.", optionIdOpt.get());
            return;
        }

        String mappedOptionId = projectImportMapper.getCustomFieldOptionMapper().getMappedId(String.valueOf(optionIdOpt.get()));

        // A null mapped ID means the option has no mapping; this is logged as an error, not at
        // debug level.
        if (mappedOptionId == null) {
            logger.error("Custom Test Type with id {} has no mapped id. Skipping import.", oldIdOpt.get());
            return;
        }

        // The mapped ID is parsed to long for the lookup, and the same value is used to create the
        // type.
        Optional<CustomTestType> customTestTypeOpt = customTestTypeRepository
            .findByOptionId(Long.parseLong(mappedOptionId));

        if (customTestTypeOpt.isPresent()) {
            logger.debug("Custom Test Type with option id {} already exists. Skipping import.", optionIdOpt.get());
            return;
        }

        //Next Custom Test Type will be associated to the newly created Option id.
        customTestTypeRepository
            .create(Long.parseLong(mappedOptionId), kindOpt.get());
    }

}
