package com.soldara.raven.beans;

import com.soldara.raven.beans.execution.TestStepResultBean;
import com.soldara.raven.rest.api.v2.dataset.beans.ParamMementoBeanRest;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;
import java.util.List;

/**
 * Adds steps, parameters and iteration status information to the base run shape. All three are
 * null until set.
 */
public class TestRunCustomTestV2Bean extends TestRunCustomTestBean {
    private List<TestStepResultBean> steps;
    private List<ParamMementoBeanRest> parameters;
    private List<TestRunIterationStatusInformationBean> testRunIterations;
    /**
     * A raw List with no element type, so the compiler checks nothing that is stored or read
     * through it.
     */
    private List customFieldsToExport;

    public List<TestStepResultBean> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStepResultBean> steps) {
        this.steps = steps;
    }

    public List<ParamMementoBeanRest> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParamMementoBeanRest> parameters) {
        this.parameters = parameters;
    }

    public List<TestRunIterationStatusInformationBean> getTestRunIterations() {
        return testRunIterations;
    }

    public void setTestRunIterations(List<TestRunIterationStatusInformationBean> testRunIterations) {
        this.testRunIterations = testRunIterations;
    }

    public List getCustomFieldsToExport() {
        return customFieldsToExport;
    }

    public void setCustomFieldsToExport(List customFieldsToExport) {
        this.customFieldsToExport = customFieldsToExport;
    }
}
