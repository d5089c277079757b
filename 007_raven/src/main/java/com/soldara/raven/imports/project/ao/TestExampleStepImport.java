/*
 * Recreates example steps under test example results that TestExampleResultImport has already
 * imported, reading each result's new id from that importer's tableName mapping. Each row's
 * columns are copied into an ExampleStepBean, with the numeric status replaced by the status name
 * from TestStatusManager. The repository then creates the step under the loaded result, and the
 * new step id is recorded under this class's own tableName.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestExampleStepRepository;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestExampleStep.class)
@RavenComponent
public class TestExampleStepImport extends AbstractAoEntityImport
{
    private static final Logger log = LoggerFactory.getLogger(TestExampleStepImport.class);

    // Key under which old to new test example step ids are mapped
    static final String tableName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestExampleStep.class) + "-new-test-example-step";

    private final TestExampleStepRepository testExampleStepRepository;
    private final TestExampleResultRepository testExampleResultRepository;
    private final TestStatusManager testStatusManager;

    public TestExampleStepImport(TestExampleStepRepository testExampleStepRepository,
                                 TestExampleResultRepository testExampleResultRepository,
                                 TestStatusManager testStatusManager)
    {
        super(TestExampleStep.class);
        this.testExampleStepRepository = testExampleStepRepository;
        this.testExampleResultRepository = testExampleResultRepository;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues)
    {
        if (!handlesEntity(entityName)) return;

        // Text columns are read as String and numeric ones as Long; a value of the wrong type
        // becomes null.
        Long DURATION = ClassUtil.safeCast(entityValues.get("DURATION"), Long.class).orElse(null);
        Long ID = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        String KEYWORD = ClassUtil.safeCast(entityValues.get("KEYWORD"), String.class).orElse(null);
        String LOG_ERROR = ClassUtil.safeCast(entityValues.get("LOG_ERROR"), String.class).orElse(null);
        String NAME = ClassUtil.safeCast(entityValues.get("NAME"), String.class).orElse(null);
        Long RANK = ClassUtil.safeCast(entityValues.get("RANK"), Long.class).orElse(null);
        Long STATUS = ClassUtil.safeCast(entityValues.get("STATUS"), Long.class).orElse(null);
        Long TEST_EXAMPLE_RESULT_ID = ClassUtil.safeCast(entityValues.get("TEST_EXAMPLE_RESULT_ID"), Long.class).orElse(null);
        String TYPE = ClassUtil.safeCast(entityValues.get("TYPE"), String.class).orElse(null);

        // Only ID and TEST_EXAMPLE_RESULT_ID are validated here; the other columns go into the
        // bean as read, nulls included.
        if (ID == null || TEST_EXAMPLE_RESULT_ID == null)
        {
            log.error("Incorrect entry: {}, {}", ID, TEST_EXAMPLE_RESULT_ID);
            return;
        }

        Optional<Long> testExampleResultId = findNewId(TestExampleResultImport.tableName, TEST_EXAMPLE_RESULT_ID);
        // Steps whose result was skipped or not imported have no mapping and are dropped without
        // logging.
        if (!testExampleResultId.isPresent()) return;

        TestExampleResult testExampleResult = testExampleResultRepository.getTestExampleResult(testExampleResultId.get().intValue());

        ExampleStepBean bean = buildStepBean(DURATION, KEYWORD, LOG_ERROR, NAME, RANK, STATUS, TYPE);

        TestExampleStep testExampleStep = testExampleStepRepository.createTestExampleStep(testExampleResult, bean);

        // The new step id is taken from getID and stored as an Integer value.
        mapNewId(tableName, ID, Integer.valueOf(testExampleStep.getID()));
    }

    /**
     * Copies the row into a bean field by field. RANK and STATUS are unboxed with intValue, so a
     * row lacking either throws NullPointerException here instead of being logged and skipped.
     * DURATION, KEYWORD, LOG_ERROR, NAME and TYPE may stay null.
     */
    private ExampleStepBean buildStepBean(Long DURATION, String KEYWORD, String LOG_ERROR, String NAME, Long RANK, Long STATUS, String TYPE) {
        ExampleStepBean bean = new ExampleStepBean();
        bean.setDuration(DURATION);
        bean.setKeyword(KEYWORD);
        bean.setErrorMessage(LOG_ERROR);
        bean.setName(NAME);
        bean.setRank(RANK.intValue());
        // The bean keeps the status name, not its number: STATUS is looked up by id in
        // TestStatusManager and the name of the result is stored.
        bean.setStatus(testStatusManager.getStatusById(STATUS.intValue()).getName());
        bean.setType(TYPE);
        return bean;
    }
}
