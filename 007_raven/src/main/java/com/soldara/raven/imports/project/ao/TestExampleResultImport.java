/*
 * Recreates test example result rows, each tying together a test run, a test run result, and an
 * example row with its status and duration. The test run and the test run result are resolved
 * through the mappings recorded by TestRunImport and TestRunResultImport, then loaded from their
 * repositories. Each created result's new id is stored under tableName, where
 * TestExampleStepImport looks up the parent of each step row.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestExampleResult.class)
@RavenComponent
public class TestExampleResultImport extends AbstractAoEntityImport
{
    private static final Logger log = LoggerFactory.getLogger(TestExampleResultImport.class);

    // Key under which old to new test example result ids are mapped
    static final String tableName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestExampleResult.class) + "-test-example-result";
    private final TestExampleResultRepository testExampleResultRepository;
    private final TestRunRepository testRunRepository;
    private final TestRunResultRepository testRunResultRepository;

    public TestExampleResultImport(TestExampleResultRepository testExampleResultRepository,
                                   TestRunRepository testRunRepository,
                                   TestRunResultRepository testRunResultRepository
    ) {
        super(TestExampleResult.class);
        this.testExampleResultRepository = testExampleResultRepository;
        this.testRunRepository = testRunRepository;
        this.testRunResultRepository = testRunResultRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues)
    {
        if (!handlesEntity(entityName)) return;

        // Numbers are read as Long except the table index, which accepts any Number and is
        // narrowed with intValue later.
        Long DURATION = ClassUtil.safeCast(entityValues.get("DURATION"), Long.class).orElse(null);
        Long ID = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        Long STATUS = ClassUtil.safeCast(entityValues.get("STATUS"), Long.class).orElse(null);
        Long TEST_EXAMPLE_RANK = ClassUtil.safeCast(entityValues.get("TEST_EXAMPLE_RANK"), Long.class).orElse(null);
        String TEST_EXAMPLE_ROW = ClassUtil.safeCast(entityValues.get("TEST_EXAMPLE_ROW"), String.class).orElse(null);
        Long TEST_RUN_ID = ClassUtil.safeCast(entityValues.get("TEST_RUN_ID"), Long.class).orElse(null);
        Long TEST_RUN_RESULT_ID = ClassUtil.safeCast(entityValues.get("TEST_RUN_RESULT_ID"), Long.class).orElse(null);
        Number TEST_EXAMPLE_TABLE_INDEX = ClassUtil.safeCast(entityValues.get("TEST_EXAMPLE_TABLE_INDEX"), Number.class).orElse(null);

        // DURATION, TEST_EXAMPLE_ROW, TEST_RUN_RESULT_ID and the table index may be absent; the
        // other four columns are required.
        if (ID == null || TEST_RUN_ID == null || TEST_EXAMPLE_RANK == null || STATUS == null)
        {
            log.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", DURATION, ID, STATUS, TEST_EXAMPLE_RANK, TEST_EXAMPLE_ROW, TEST_RUN_ID, TEST_RUN_RESULT_ID);
            return;
        }

        // A test run with no mapping is not part of this import, and the row is dropped without
        // logging.
        Optional<Long> testRunId = findNewId(TestRunImport.newTestRunMapperKey, TEST_RUN_ID);

        if (!testRunId.isPresent()) return;
        TestRun testRun = testRunRepository.getTestRun(testRunId.get().intValue());

        // Nothing is created or mapped when TEST_RUN_RESULT_ID is null or has no mapping; both
        // cases return quietly. A missing table index or duration defaults to 0, so a row with
        // DURATION null and no index is stored with index 0 and duration 0L.
        Optional<TestExampleResult> newExampleResult = findTestRunResult(TEST_RUN_RESULT_ID)
                .map(testRunResult -> testExampleResultRepository.createTestExampleResult(
                        Optional.ofNullable(TEST_EXAMPLE_TABLE_INDEX).map(Number::intValue).orElse(0),
                        TEST_EXAMPLE_RANK.intValue(),
                        TEST_EXAMPLE_ROW,
                        testRun,
                        testRunResult,
                        STATUS.intValue(),
                        Optional.ofNullable(DURATION).orElse(0L)
                ));

        // Only a created result gets a mapping, so TestExampleStepImport drops the steps of any
        // result skipped here.
        newExampleResult.ifPresent(testExampleResult -> mapNewId(tableName, ID, Integer.valueOf(testExampleResult.getID())));
    }

    /**
     * Returns empty for a null old id without consulting the mapping; otherwise it maps the old id
     * and loads the result by its int id.
     */
    private Optional<TestRunResult> findTestRunResult(@Nullable Long oldId) {
        if (oldId == null) {
            return Optional.empty();
        }

        return findNewId(TestRunResultImport.testRunResultMapperKey, oldId)
                .map(newId -> testRunResultRepository.getTestRunResult(newId.intValue()));
    }
}
