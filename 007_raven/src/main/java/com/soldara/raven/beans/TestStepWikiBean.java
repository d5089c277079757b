package com.soldara.raven.beans;

import java.util.List;

public class TestStepWikiBean {
    private int id;
    private int index;
    private WikiFieldBean step;
    private WikiFieldBean data;
    private WikiFieldBean result;
    private List<AttachmentBean> attachments;

    /**
     * step, data and result are all WikiFieldBean, so passing them out of order compiles silently.
     * The attachments list is kept as passed.
     */
    public TestStepWikiBean(int id, int index, WikiFieldBean step, WikiFieldBean data, WikiFieldBean result, List<AttachmentBean> attachments) {
        this.id = id;
        this.index = index;
        this.step = step;
        this.data = data;
        this.result = result;
        this.attachments = attachments;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public WikiFieldBean getStep() {
        return step;
    }

    public WikiFieldBean getData() {
        return data;
    }

    public WikiFieldBean getResult() {
        return result;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }
}
