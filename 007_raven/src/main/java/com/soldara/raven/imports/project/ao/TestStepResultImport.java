/*
 * Imports test step results from a backup, creating each one on its newly imported test run and
 * recording old-to-new ids for later importers. A result's step is resolved through the step
 * importer's keys, with a step created in this import preferred. A result with no resolvable step
 * is created without one. When the run was not newly created but the step is known, nothing is
 * created; the existing result for that run, step and iteration is looked up and mapped instead.
 * Creation failures set a flag, which endTable turns into a single import error.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestStepResult.class)
@RavenComponent
public class TestStepResultImport extends AbstractEntityImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestStepResultImport.class);
    private final TestStepResultRepository testStepResultRepository;
    private final TestRunRepository testRunRepository;
    private final TestRunIterationRepository testRunIterationRepository;
    private final TestStepRepository testStepRepository;
    private final I18nHelper i18nHelper;
    /**
     * Old result id to new result id, for results created here only.
     */
    static final String NEW_RESULT_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStepResult.class) + "-new-test-step-result";
    /**
     * Old memento id to every new result that referenced it. It is filled with addMappedId, so one
     * memento can map to several results, and TestStepMementoImport reads it.
     */
    static final String MAPPER_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStepResult.class) + "old-tsm-to-new-tsr-mapper";
    /**
     * Old result id to new result id, both for created results and for existing results matched in
     * mapResultForOldStep.
     */
    static final String TEST_STEP_RESULT_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStepResult.class) + "-test-step-result";
    /**
     * Set by any failed creation and cleared in endTable; volatile, so a write from any thread is
     * visible to the thread that runs endTable.
     */
    private volatile boolean hasErrors = false;

    public TestStepResultImport(TestStepResultRepository testStepResultRepository,
                                TestRunRepository testRunRepository,
                                TestRunIterationRepository testRunIterationRepository,
                                TestStepRepository testStepRepository,
                                I18nHelper i18nHelper) {

        super(TestStepResult.class);
        this.testStepResultRepository = testStepResultRepository;
        this.testRunRepository = testRunRepository;
        this.testRunIterationRepository = testRunIterationRepository;
        this.testStepRepository = testStepRepository;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> attributeValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        String comment = ClassUtil.safeCast(attributeValues.get("COMMENT"), String.class ).orElse(null );
        Long id = ClassUtil.safeCast(attributeValues.get("ID"), Long.class ).orElse(null );
        Long status = ClassUtil.safeCast(attributeValues.get("STATUS"), Long.class ).orElse(null );
        Long testRunId = ClassUtil.safeCast(attributeValues.get("TEST_RUN_ID"), Long.class ).orElse(null );
        Long testStepId = ClassUtil.safeCast(attributeValues.get("TEST_STEP_ID"), Long.class ).orElse(null );
        Long testStepMementoId = ClassUtil.safeCast(attributeValues.get("TEST_STEP_MEMENTO_ID"), Long.class ).orElse(null );
        String actualResult = ClassUtil.safeCast(attributeValues.get("ACTUAL_RESULT"), String.class ).orElse(null );
        Long testRunIterationId = ClassUtil.safeCast(attributeValues.get("TEST_RUN_ITERATION_ID"), Long.class ).orElse(null );

        // Step, memento, comment, actual result and iteration may be absent; only these three are
        // required.
        if (id == null ||
            testRunId == null ||
            status == null) {

            LOGGER.error("Incorrect entry: {}, {}, {}, {}, {}, {}", comment, id, status, testRunId, testStepMementoId, actualResult);
            return;
        }

        // either testRun and/or testStep may not be found
        Optional<Long> newTestRunId = findMappedId(TestRunImport.newTestRunMapperKey, testRunId);

        // ALL covers created steps and matched outside steps, while NEW covers created steps only.
        Optional<Long> testStep = testStepId != null ?
            findMappedId(TestStepImport.ALL_TEST_STEP_KEY, testStepId) :
            Optional.empty();

        Optional<Long> newTestStep = testStepId != null ?
            findMappedId(TestStepImport.NEW_TEST_STEP_KEY, testStepId) :
            Optional.empty();

        // An old iteration id counts only if it maps to a new id and that iteration can be loaded;
        // otherwise the result is stored without an iteration.
        Long newTestRunIterationId = Optional.ofNullable(testRunIterationId)
                                             .flatMap(oldKey -> findMappedId(DatasetTestRunIterationImporter.newTestRunIterationKey, oldKey))
                                             .flatMap(testRunIterationRepository::findIteration)
                                             .map(TestRunIteration::getID)
                                             .orElse(null);

        // A row whose run was not created anew but whose step is known is treated as a result that
        // should already exist.
        if (!newTestRunId.isPresent() &&
            testStep.isPresent()) {

            mapResultForOldStep(testRunId, testStep.get(), id, newTestRunIterationId);
        } else if (!newTestRunId.isPresent()) {
            // We can ignore all other cases because having a testRun is the only mandatory information.
            return;
        } else {

            long newTestRunIdValue = newTestRunId.get();

            // A created step carries the same id under NEW and ALL, so when both exist the first
            // two branches make the same call. The second branch is what covers steps matched on
            // outside tests.
            if (newTestStep.isPresent()) {
                addResultWithStep(comment,
                                  status,
                                  newTestRunIdValue,
                                  newTestStep.get(),
                                  id,
                                  testStepMementoId,
                                  actualResult,
                                  newTestRunIterationId);

            } else if (testStep.isPresent()) {
                addResultWithStep(comment,
                                  status,
                                  newTestRunIdValue,
                                  testStep.get(),
                                  id,
                                  testStepMementoId,
                                  actualResult,
                                  newTestRunIterationId);

            } else {
                addResultWithoutStep(comment,
                                     status,
                                     newTestRunIdValue,
                                     id,
                                     testStepMementoId,
                                     actualResult,
                                     newTestRunIterationId);
            }
        }
    }

    @Override
    public void endTable(String entityName){
        // Runs only for this importer's own table. One message stands for every failure flagged
        // since the last reset.
        if(!handlesEntity(entityName)) {
            return;
        }
        if(hasErrors){
            importResults.addError(i18nHelper.getText("raven-import-teststep-results-error"));
            hasErrors = false;
        }
    }

    /**
     * Resolves the run through testRunMapperKey, a different key from the one handleEntity
     * checked. It then finds the result already stored for that step, run and iteration and maps
     * the old result id to it. It returns silently when the run has no mapping, and its failures
     * are logged without setting the error flag.
     */
    private void mapResultForOldStep(Long oldTestRunId, Long newTestStepId, Long oldResultId, @Nullable Long newTestRunIterationId){
        Optional<Long> newTestRunId = findMappedId(TestRunImport.testRunMapperKey, oldTestRunId);
        if(newTestRunId.isPresent()){
            final TestStep testStep = testStepRepository.getStep(newTestStepId.intValue());
            if(testStep == null){
                LOGGER.error("Found a null Test Step when mapping a Test Step Result. newTestStepId {}", newTestStepId);
                return;
            }
            final TestRun testRun = testRunRepository.getTestRun(newTestRunId.get().intValue());
            if(testRun == null){
                LOGGER.error("Found a null Test Run when mapping a Test Step Result. oldTestRunId {}", oldTestRunId);
                return;
            }
            final TestStepResult testStepResult = testStepResultRepository.findResult(testStep, testRun, newTestRunIterationId);
            if(testStepResult == null){
                LOGGER.error("Found a null Test Step Result when mapping a Test Step Result. newTestStepId {}, oldTestRunId {}, newTestRunId {}",
                        newTestStepId, oldTestRunId, newTestRunId.get());
                return;
            }
            putMapping(TEST_STEP_RESULT_KEY, oldResultId, testStepResult.getID());
        }
    }

    private void addResultWithStep(String comment, Long status, long newTestRunId,
                                   Long testStepId, Long id, Long oldMementoId,
                                   String actualResult, @Nullable Long testRunIterationId) {

        // The new run id is narrowed to int for the repository.
        TestRun testRun = testRunRepository.getTestRun(((int) newTestRunId));
        if (testRun == null) {
            LOGGER.error("Found a null Test Run. newTestRunId {}", newTestRunId);
            flagError();
            return;
        }

        final TestStep testStep = testStepRepository.getStep(testStepId.intValue());
        if (testStep == null) {
            LOGGER.error("Found a null Test Step. newTestStepId {}", testStepId);
            flagError();
            return;
        }

        // Status is narrowed to int, and the iteration id may be null.
        final TestStepResult testStepResult = testStepResultRepository.createResult(testStep, testRun, status.intValue(), comment, actualResult, testRunIterationId);
        if (testStepResult == null) {
            LOGGER.error("Tried to create the Test Step Result, but returned null. newTestRunId: {}, newTestStepId: {}",
                         newTestRunId, testStepId);
            flagError();
            return;
        }
        // Mappings are recorded only after the repository returns a non-null result.
        recordMappings(id, oldMementoId, testStepResult.getID());
    }

    private void addResultWithoutStep(String comment, Long status, long newTestRunId, Long id, Long oldMementoId, String actualResult, @Nullable Long testRunIterationId) {
        TestRun testRun = testRunRepository.getTestRun(((int) newTestRunId));
        if (testRun == null) {
            LOGGER.error("Found a null Test Run. newTestRunId {}", newTestRunId);
            flagError();
            return;
        }

        final TestStepResult testStepResult = testStepResultRepository.createResultWithoutStep(testRun, status.intValue(), comment, actualResult, testRunIterationId);
        if (testStepResult == null) {
            LOGGER.error("Tried to create the Test Step Result with no Test Step, but returned null. newTestRunId: {}", newTestRunId);
            flagError();
            return;
        }
        recordMappings(id, oldMementoId, testStepResult.getID());
    }

    /**
     * Example: old result 40 with old memento 9 is created as 115. NEW_RESULT_KEY and
     * TEST_STEP_RESULT_KEY get 40 to 115, and MAPPER_KEY adds 115 to the ids listed under 9.
     */
    private void recordMappings(Long id, Long oldMementoId, int testStepResultId) {
        putMapping(NEW_RESULT_KEY, id, testStepResultId);
        putMapping(TEST_STEP_RESULT_KEY, id, testStepResultId);
        if(oldMementoId!=null) {
            addMappedId(MAPPER_KEY, oldMementoId, testStepResultId);
        }
    }

    /**
     * Errors are only flagged here; endTable reports them.
     */
    private void flagError() {
        hasErrors = true;
    }
}
