/*
 * Recreates test run iterations from backup rows and maps each old iteration id to the new one
 * under newTestRunIterationKey, which DatasetParamMementoIterationImporter reads. A row needs ID,
 * STATUS, RANK and TEST_RUN_ID. The old test run id is translated through the mapping saved under
 * TestRunImport.testRunMapperKey, and the run is loaded. Only then is an iteration created under
 * it with the row's status and rank.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import net.java.ao.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunIteration.class)
@RavenComponent
public class DatasetTestRunIterationImporter extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetTestRunIterationImporter.class);

    private final TestRunManager testRunManager;
    private final TestRunIterationRepository testRunIterationRepository;
    /**
     * Package-visible key that embeds the TestRunIteration table name.
     */
    static final String newTestRunIterationKey = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestRunIteration.class) + "-new-test-run-iteration";

    public DatasetTestRunIterationImporter(TestRunManager testRunManager,
            TestRunIterationRepository testRunIterationRepository) {
        super(TestRunIteration.class);
        this.testRunManager = testRunManager;
        this.testRunIterationRepository = testRunIterationRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }
        Long id = ClassUtil.safeCast(attributes.get("ID"), Long.class).orElse(null);
        Number status = ClassUtil.safeCast(attributes.get("STATUS"), Number.class).orElse(null);
        Number rank = ClassUtil.safeCast(attributes.get("RANK"), Number.class).orElse(null);
        Number testRunId = ClassUtil.safeCast(attributes.get("TEST_RUN_ID"), Number.class).orElse(null);

        if (id == null || status == null || rank == null || testRunId == null) {
            logger.error("Incorrect entry: {}, {}, {}, {}", id, status, rank, testRunId);
            return;
        }

        // Optional.map turns a null from getTestRunById into empty, so a missing mapping and a
        // missing run both skip the row silently.
        Optional<Integer> oTestRunId = findMappedId(TestRunImport.testRunMapperKey, testRunId.longValue()).map(
            Long::intValue).map(testRunManager::getTestRunById).map(Entity::getID);
        if (!oTestRunId.isPresent()) {
            return;
        }
        // STATUS and RANK are narrowed to int. The mapping is saved only when create returns an
        // iteration; the Runnable wrapper just defers saveMapping until ifPresent runs it.
        testRunIterationRepository.create(oTestRunId.get(), status.intValue(), rank.intValue())
            .<Runnable>map(iteration -> () -> saveMapping(newTestRunIterationKey, id, iteration.getID()))
            .ifPresent(Runnable::run);
    }

}
