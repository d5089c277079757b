/*
 * Imports test step mementos from a backup and attaches each one to the test step results that
 * were created for it. For each row, the test run, test step and test call memento are translated
 * through mappings recorded by their own importers. The old memento id is then looked up under
 * TestStepResultImport's multi-valued key to find the new results that pointed at it. The first
 * such result creates the memento and maps its old id under MEMENTO_KEY; later results for the
 * same old id reuse it, so they all share one new memento.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestStepMemento.class)
@RavenComponent
public class TestStepMementoImport extends AbstractEntityImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestStepMementoImport.class);
    private final TestStepResultRepository testStepResultRepository;
    /**
     * Maps old memento ids to new ones. It is checked before creating, so a memento shared by
     * several results is created once.
     */
    static final String MEMENTO_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestStepMemento.class) + "-testStepMemento";

    public TestStepMementoImport(TestStepResultRepository testStepResultRepository) {
        super(TestStepMemento.class);
        this.testStepResultRepository = testStepResultRepository;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> attributeValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        Long id = ClassUtil.safeCast(attributeValues.get("ID"), Long.class ).orElse(null );
        String data = ClassUtil.safeCast(attributeValues.get("DATA"), String.class ).orElse(null );
        String expectedResult = ClassUtil.safeCast(attributeValues.get("EXPECTED_RESULT"), String.class ).orElse(null );
        Long index = ClassUtil.safeCast(attributeValues.get("INDEX"), Long.class ).orElse(null );
        String stepMemento = ClassUtil.safeCast(attributeValues.get("STEP"), String.class ).orElse(null );
        Long testRunId = ClassUtil.safeCast(attributeValues.get("TEST_RUN_ID"), Long.class ).orElse(null );
        Long testStepId = ClassUtil.safeCast(attributeValues.get("TEST_STEP_ID"), Long.class ).orElse(null );
        Long testCallMementoId = ClassUtil.safeCast(attributeValues.get("TEST_CALL_MEMENTO_ID"), Long.class).orElse(null);

        // A run, step or call memento that cannot be mapped ends up as null on the new memento
        // instead of rejecting the row.
        Optional<Long> testRun = findMappedId(TestRunImport.newTestRunMapperKey, testRunId);
        // Uses ALL_TEST_STEP_KEY, so a memento can point at a matched outside step as well as at a
        // step created here.
        Optional<Long> testStep = Optional.ofNullable(testStepId).flatMap(oldValue -> findMappedId(TestStepImport.ALL_TEST_STEP_KEY, oldValue));
        Optional<Long> testCallMemento = Optional.ofNullable(testCallMementoId).flatMap(oldValue -> findMappedId(TestCallMementoImport.tableName, oldValue));
        // Let's allow the case when the testStep is empty
        if (index != null &&
            id != null) {

            // Only results that TestStepResultImport recorded for this old memento id receive it,
            // so the results table must be processed first. Without such a result, nothing is
            // created for the row.
            findMappedIds(TestStepResultImport.MAPPER_KEY, id)
                .forEach(
                    testStepResultId ->
                        saveMemento(
                            id,
                            data,
                            expectedResult,
                            index,
                            stepMemento,
                            testStepResultId,
                            testRun.orElse(null),
                            testStep.orElse(null),
                            testCallMemento.orElse(null)
                        )
                );

        } else {
            LOGGER.error("Incorrect entry: {}, {}, {}, {}, {}", id, data, expectedResult, index, stepMemento);
        }
    }

    private void saveMemento(Long id,
                             String data,
                             String expectedResult,
                             Long index,
                             String stepMemento,
                             Long oldContextStepResultId,
                             @Nullable Long testRunId,
                             @Nullable Long testStepId,
                             @Nullable Long testCallMementoId) {

        // Example: old memento 7 is referenced by two results. For the first, 7 has no mapping, so
        // a memento is created and 7 is mapped to its id. For the second, that mapping is found,
        // findMemento loads it, and the same memento is attached again.
        TestStepMemento testStepMemento = Optional.of(id)
                                                  .flatMap(oldValue -> findMappedId(MEMENTO_KEY, oldValue))
                                                  .map(Long::intValue)
                                                  .flatMap(testStepResultRepository::findMemento)
                                                  .orElseGet(() -> createMemento(
                                                      data,
                                                      expectedResult,
                                                      index,
                                                      stepMemento,
                                                      testRunId,
                                                      testStepId,
                                                      testCallMementoId
                                                  ));

        // This id is already a new result id, taken from the mapper key, not an id from the
        // backup.
        TestStepResult testStepResult = testStepResultRepository.getResult(oldContextStepResultId.intValue());
        testStepResult.setTestStepMemento(testStepMemento);
        testStepResult.save();
        // Written after the result is saved, so a later result for the same old id reuses this
        // memento.
        putMapping(MEMENTO_KEY, id, testStepMemento.getID());
    }

    private TestStepMemento createMemento(final String data,
                                          final String expectedResult,
                                          final Long index,
                                          final String stepMemento,
                                          @Nullable final Long testRunId,
                                          @Nullable final Long testStepId,
                                          @Nullable final Long testCallMementoId) {

        // Index, step id and run id are narrowed from Long to int, while testCallMementoId is
        // passed through as Long.
        return testStepResultRepository.createMemento(
            index.intValue(),
            stepMemento,
            data,
            expectedResult,
            Optional.ofNullable(testStepId).map(Long::intValue).orElse(null),
            Optional.ofNullable(testRunId).map(Long::intValue).orElse(null),
            testCallMementoId);
    }
}
