package com.soldara.raven.beans;

import com.soldara.raven.beans.execution.TestStepResultBean;
import java.util.List;

/**
 * Adds only a step result list to the base run shape. The list is null until set.
 */
public class TestRunCustomTestV1Bean extends TestRunCustomTestBean {
    private List<TestStepResultBean> steps;

    public List<TestStepResultBean> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStepResultBean> steps) {
        this.steps = steps;
    }
}
