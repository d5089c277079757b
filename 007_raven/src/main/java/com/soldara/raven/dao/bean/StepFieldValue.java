package com.soldara.raven.dao.bean;

/**
 * stepId and index form the same pair that StepKey uses as its key.
 */
public class StepFieldValue {

    private final int stepId;
    private final long index;
    private final long issueId;
    private final String value;

    public StepFieldValue(int stepId, long index, long issueId, String value) {
        this.stepId = stepId;
        this.index = index;
        this.issueId = issueId;
        this.value = value;
    }

    public int getStepId() {
        return stepId;
    }

    public long getIndex() {
        return index;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getValue() {
        return value;
    }
}
