/*
 * Recreates exported test run results, one row per handleEntity call, and attaches each one to the
 * run that TestRunImport created for the exported run ID. Each new result's ID is then recorded
 * under testRunResultMapperKey against the exported result ID.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunResult.class)
@RavenComponent
public class TestRunResultImport extends AbstractEntityImport {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunResultImport.class);

    private final TestRunResultRepository testRunResultRepository;
    private final TestRunRepository testRunRepository;

    /**
     * Built from the TestRunResult table name so it does not clash with the other importers'
     * mapping keys.
     */
    static final String testRunResultMapperKey =
            "com.soldara.plugins.xray"
                    + TableNameSingleton.getInstance().getTableName(TestRunResult.class)
                    + "-test-run-result";

    public TestRunResultImport(TestRunResultRepository testRunResultRepository,
                               TestRunRepository testRunRepository) {
        super(TestRunResult.class);
        this.testRunResultRepository = testRunResultRepository;
        this.testRunRepository = testRunRepository;
    }

    public void handleEntity(String entityName, Map<String, Object> values) {
        if (!this.handlesEntity(entityName)) return;

        // Duration, log and name may be null; only ID, run ID, rank and status are required by the
        // check below.
        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        Long duration = ClassUtil.safeCast(values.get("TEST_RESULT_DURATION"), Long.class).orElse(null);
        String log = ClassUtil.safeCast(values.get("TEST_RESULT_LOG"), String.class).orElse(null);
        String name = ClassUtil.safeCast(values.get("TEST_RESULT_NAME"), String.class).orElse(null);
        Long rank = ClassUtil.safeCast(values.get("TEST_RESULT_RANK"), Long.class).orElse(null);
        Long status = ClassUtil.safeCast(values.get("TEST_RESULT_STATUS"), Long.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(values.get("TEST_RUN_ID"), Long.class).orElse(null);

        if (id == null || testRunId == null || rank == null || status == null) {
            LOG.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", id, duration, log, name, rank, status, testRunId);
            return;
        }

        // Only newTestRunMapperKey is read, so results are never added to runs that already
        // existed in the target and were only matched.
        Optional<Long> testRunMapping = findMapping(TestRunImport.newTestRunMapperKey, testRunId);

        if(!testRunMapping.isPresent()) return;

        // The mapped ID is narrowed to int for the repository lookup.
        TestRun testRun = testRunRepository.findById(testRunMapping.get().intValue());
        // The new result is created from the row's values, with rank and status narrowed to int.
        TestRunResult testRunResult = testRunResultRepository.create(rank.intValue(), name, log, duration, testRun, status.intValue());

        // The exported result ID now points at the new result's ID for later lookups.
        addMapping(testRunResultMapperKey, id, testRunResult.getID());
    }

}
