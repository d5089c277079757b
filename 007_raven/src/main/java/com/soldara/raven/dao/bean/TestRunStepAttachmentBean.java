package com.soldara.raven.dao.bean;

/**
 * Immutable holder. Only iterationId is boxed and may be null; the attachment, step result and
 * step index are always set.
 */
public class TestRunStepAttachmentBean {

    private final int attachmentId;
    private final int stepResultId;
    private final int stepIndex;
    private final Integer iterationId;

    public TestRunStepAttachmentBean(int attachmentId, int stepResultId, int stepIndex, Integer iterationId) {
        this.attachmentId = attachmentId;
        this.stepResultId = stepResultId;
        this.stepIndex = stepIndex;
        this.iterationId = iterationId;
    }

    public int getAttachmentId() {
        return attachmentId;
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
