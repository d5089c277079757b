package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Steps are rows under an example result. The status column holds the id of the named status, not
 * its name.
 */
public class TestExampleStepRepositoryImpl implements TestExampleStepRepository {

    private static final Logger logger = LoggerFactory.getLogger(TestExampleStepRepositoryImpl.class);

    private final ActiveObjects activeObjects;
    private final TestStatusManager testStatusManager;

    public TestExampleStepRepositoryImpl(ActiveObjects activeObjects, TestStatusManager testStatusManager) {
        this.activeObjects = activeObjects;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public TestExampleStep create(TestExampleResult testExampleResult, ExampleStepBean step) {
        // A null duration is stored as 0. The status id is looked up by the step's status name for
        // every step.
        return activeObjects.create(TestExampleStep.class,
                new DBParam("TEST_EXAMPLE_RESULT_ID", testExampleResult.getID()),
                new DBParam("RANK", step.getRank()),
                new DBParam("TYPE", step.getType()),
                new DBParam("KEYWORD", step.getKeyword()),
                new DBParam("NAME", step.getName()),
                new DBParam("STATUS", testStatusManager.getByName(step.getStatus()).getId()),
                new DBParam("DURATION", step.getDuration() == null ? 0L : step.getDuration()),
                new DBParam("LOG_ERROR", step.getErrorMessage()));
    }

    @Override
    public TestExampleStep createTestExampleStep(TestExampleResult testExampleResult, ExampleStepBean step) {
        return create(testExampleResult, step);
    }

    @Override
    public Map<ExampleStepBean, TestExampleStep> createSteps(int testRunId, TestExampleResult testExampleResult,
            Collection<ExampleStepBean> steps) {
        // A LinkedHashMap keeps the created steps in the order of the given collection. Keys are
        // the beans, so of two equal beans only the last created step stays in the map.
        Map<ExampleStepBean, TestExampleStep> created = new LinkedHashMap<>();
        for (ExampleStepBean step : steps) {
            try {
                // A step whose creation throws is logged with the run id and left out. The loop
                // goes on, so the map can hold fewer entries than there are steps, and an empty
                // map on empty input.
                created.put(step, create(testExampleResult, step));
            } catch (RuntimeException e) {
                logger.error("Could not create an example step of test run {}", testRunId, e);
            }
        }
        return created;
    }

    @Override
    public void save(TestExampleStep testExampleStep) {
        testExampleStep.save();
    }
}
