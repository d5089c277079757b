package com.soldara.raven.beans;

import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;
import java.util.List;

/**
 * Groups step results with precondition snapshots; both lists are held by reference, not copied.
 */
public class TestStepsResultWikiBean {
    private List<TestStepResultWikiBean> steps;
    private List<TestRunPreConditionMementoBean> preConditions;

    public TestStepsResultWikiBean(List<TestStepResultWikiBean> steps, List<TestRunPreConditionMementoBean> preConditions) {
        this.steps = steps;
        this.preConditions = preConditions;
    }

    public List<TestStepResultWikiBean> getSteps() {
        return steps;
    }

    public List<TestRunPreConditionMementoBean> getPreConditions() {
        return preConditions;
    }
}
