package com.soldara.raven.beans.execution;

import java.util.List;

/**
 * One iteration of a test run, with its parameter values and step results. parameters and steps
 * start null rather than empty, so readers must check for null.
 */
public class IterationBean {
    private String name;
    private List<ParameterBean> parameters;
    private String log;
    private String status;
    private List<TestStepResultBean> steps;

    public IterationBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ParameterBean> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterBean> parameters) {
        this.parameters = parameters;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<TestStepResultBean> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStepResultBean> steps) {
        this.steps = steps;
    }
}
