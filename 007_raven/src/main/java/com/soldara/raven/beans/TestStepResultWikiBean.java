package com.soldara.raven.beans;

import com.soldara.raven.beans.customfields.FieldValuesBean;
import java.util.List;

/**
 * Step result whose text fields hold raw and rendered forms, with a list of further statuses
 * beside the current one.
 */
public class TestStepResultWikiBean {
    private int id;
    private int index;
    private StatusBean status;
    private List<StatusBean> transitions;
    private WikiFieldBean comment;
    private List<TestRunDefectBean> defects;
    private List<AttachmentBean> attachments;
    private List<AttachmentBean> evidences;
    private WikiFieldBean actualResult;
    private FieldValuesBean fieldValuesBean;

    /**
     * Ten positional arguments. attachments and evidences share a type, as do comment and
     * actualResult, so callers must keep this order. Nothing is copied or checked for null.
     */
    public TestStepResultWikiBean(int id, int index, StatusBean status, List<StatusBean> transitions, WikiFieldBean comment, List<TestRunDefectBean> defects, List<AttachmentBean> attachments, List<AttachmentBean> evidences, WikiFieldBean actualResult, FieldValuesBean fieldValuesBean) {
        this.id = id;
        this.index = index;
        this.status = status;
        this.transitions = transitions;
        this.comment = comment;
        this.defects = defects;
        this.attachments = attachments;
        this.evidences = evidences;
        this.actualResult = actualResult;
        this.fieldValuesBean = fieldValuesBean;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public StatusBean getStatus() {
        return status;
    }

    public List<StatusBean> getTransitions() {
        return transitions;
    }

    public WikiFieldBean getComment() {
        return comment;
    }

    public List<TestRunDefectBean> getDefects() {
        return defects;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    public List<AttachmentBean> getEvidences() {
        return evidences;
    }

    public WikiFieldBean getActualResult() {
        return actualResult;
    }

    public FieldValuesBean getFieldValuesBean() {
        return fieldValuesBean;
    }
}
