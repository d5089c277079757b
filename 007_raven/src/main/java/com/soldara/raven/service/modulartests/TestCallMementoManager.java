package com.soldara.raven.service.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import java.util.List;
import java.util.Set;

/**
 * Mementos of called tests in test runs.
 */
@RavenComponent
public interface TestCallMementoManager {
    TestCallValidationResult expandStepMementos(TestRun testRun, List<TestStep> nestedSteps);

    TestCallValidationResult mergeStepMementos(TestRun testRun, List<TestStep> nestedSteps);

    TestCallMementoInfo buildTestCallMementoInfo(List<TestStepMemento> stepMementos, List<DatasetParameter> parameters);

    void deleteTestCallMementos(Set<Integer> testRunTestIds);

    boolean hasTestCallMementos(TestRun testRun);

    boolean detectChanges(TestRun testRun);

    TestCallMemento getTestCallMemento(long id);

    List<DatasetParameter> getTestCallParams(long id);

    List<Long> getTestCallParentIds(long id);
}
