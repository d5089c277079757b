/*
 * Reattaches imported parameter mementos to imported test run iterations. A row's old iteration id
 * and old memento id are translated through the mappings saved by DatasetTestRunIterationImporter
 * and DatasetParamMementoImporter. The iteration is loaded and the memento checked for existence,
 * and the link is written only when both resolve. Rows missing any attribute are logged, while
 * unresolved references are skipped without a log entry.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.repository.parameterizedtests.ParamMementoRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ParamMementoIteration.class)
@RavenComponent
public class DatasetParamMementoIterationImporter extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetParamMementoIterationImporter.class);
    private final ParamMementoRepository paramMementoRepository;
    private final TestRunIterationRepository testRunIterationRepository;

    public DatasetParamMementoIterationImporter(ParamMementoRepository paramMementoRepository, TestRunIterationRepository testRunIterationRepository) {
        super(ParamMementoIteration.class);
        this.paramMementoRepository = paramMementoRepository;
        this.testRunIterationRepository = testRunIterationRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }
        Long id = ClassUtil.safeCast(attributes.get("ID"), Long.class).orElse(null);
        Long paramMementoId = ClassUtil.safeCast(attributes.get("PARAM_MEMENTO_ID"), Long.class).orElse(null);
        Long iterationId = ClassUtil.safeCast(attributes.get("ITERATION_ID"), Long.class).orElse(null);
        if (id == null || paramMementoId == null || iterationId == null) {
            logger.error("Incorrect entry: {}, {}, {}", id, paramMementoId, iterationId);
            return;
        }
        // findById confirms the mapped iteration still exists, and getID then takes the id from
        // the loaded row.
        Optional<Long> newIterationId = findMappedId(DatasetTestRunIterationImporter.newTestRunIterationKey, iterationId)
            .flatMap(testRunIterationRepository::findById)
            .map(TestRunIteration::getID);
        // exists filters out a mapping whose memento has since been removed.
        Optional<Long> newParamMementoId = findMappedId(DatasetParamMementoImporter.newMementoKey, paramMementoId).filter(paramMementoRepository::exists);
        if (!newIterationId.isPresent() || !newParamMementoId.isPresent()) {
            return;
        }
        // The argument order is memento id first, iteration id second.
        testRunIterationRepository.linkParamMemento(newParamMementoId.get(), newIterationId.get());
    }

}
