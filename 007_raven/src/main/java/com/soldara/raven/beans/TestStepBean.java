package com.soldara.raven.beans;

import com.soldara.raven.model.TestStep;
import java.util.List;

public class TestStepBean {
    private int id;
    private int index;
    private String step;
    private String data;
    private String result;
    private List<AttachmentBean> attachments;

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getStep() {
        return step;
    }

    public String getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    /**
     * Copies the step's values once, renaming the expected result to result. testStep must not be
     * null; the attachments list is kept as passed.
     */
    public TestStepBean(TestStep testStep, List<AttachmentBean> attachments) {
        this.id = testStep.getID();
        this.index = testStep.getIndex();
        this.step = testStep.getStep();
        this.data = testStep.getData();
        this.result = testStep.getExpectedResult();
        this.attachments = attachments;
    }
}
