package com.soldara.raven.dao.bean;

/**
 * Immutable holder. Only iterationId is boxed and may be null; every other id is a primitive and
 * always holds a value.
 */
public class DefectRecordBean {

    private final int defectEntityId;
    private final long issueId;
    private final String appId;
    private final int stepResultId;
    private final int stepIndex;
    private final Integer iterationId;

    public DefectRecordBean(int defectEntityId, long issueId, String appId, int stepResultId, int stepIndex, Integer iterationId) {
        this.defectEntityId = defectEntityId;
        this.issueId = issueId;
        this.appId = appId;
        this.stepResultId = stepResultId;
        this.stepIndex = stepIndex;
        this.iterationId = iterationId;
    }

    public int getDefectEntityId() {
        return defectEntityId;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getAppId() {
        return appId;
    }

    public int getStepResultId() {
        return stepResultId;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public Integer getIterationId() {
        return iterationId;
    }
}
