package com.soldara.raven.beans.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * One example of a context result and the steps run for it.
 */
public class ExampleBean {
    /**
     * rank is boxed and stays null until set. duration is a primitive that defaults to 0.
     */
    private Integer rank;
    private String status;
    private long duration;
    private List<ExampleStepBean> steps = new ArrayList<>();

    public ExampleBean() {
    }

    public ExampleBean(String status) {
        this.status = status;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<ExampleStepBean> getSteps() {
        return steps;
    }

    public void setSteps(List<ExampleStepBean> steps) {
        this.steps = steps;
    }
}
