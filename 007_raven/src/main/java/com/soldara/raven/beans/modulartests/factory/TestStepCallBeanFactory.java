package com.soldara.raven.beans.modulartests.factory;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.model.modulartests.TestCallMemento;

import java.util.List;
import java.util.Map;

/**
 * Builds beans for test steps that call other tests, both for the steps table and for test run
 * pages.
 */
@RavenComponent
public interface TestStepCallBeanFactory {

    /**
     * Builds the field values of a step that calls another test, as shown in the steps table.
     */
    FieldValuesBean createStepCallPresentationBean(int stepId, int rank, Long parentTestId, int testCallId, Long childTestId,
                                                   Integer testVersionId);

    /**
     * Builds the test call beans of the given test call mementos, by memento id.
     */
    Map<Long, TestCallBean> createStepCallTestRunPageBeans(List<TestCallMemento> testCallMementos);

    /**
     * Builds the field values of a new step, at the given position, that calls another test.
     */
    FieldValuesBean createStepCallInsertionBean(int stepPosition, Long parentTestId, Long childTestId, int testVersionId);
}
