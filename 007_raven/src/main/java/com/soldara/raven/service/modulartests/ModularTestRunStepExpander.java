package com.soldara.raven.service.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import java.util.List;

/**
 * Expands called tests into the steps of a test run.
 */
@RavenComponent
public interface ModularTestRunStepExpander {
    TestCallValidationResult expandSteps(TestRun testRun, List<TestStep> steps);

    TestCallValidationResult expandAndSaveSteps(TestRun testRun, List<TestStep> steps);

    TestCallValidationResult detectStepChanges(TestRun testRun);

    TestCallValidationResult validateExpansion(TestRun testRun);
}
