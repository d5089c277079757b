package com.soldara.raven.beans;

import java.util.List;

/**
 * Flat, string-only view of one step's run result; TestStepResultWikiBean carries raw and rendered
 * text instead.
 */
public class TestStepResultBean {
    private int id;
    private int index;
    private String step;
    private String data;
    private String result;
    private String status;
    private String comment;
    private List<String> defects;
    private List<AttachmentBean> attachments;
    private List<AttachmentBean> evidences;
    private String actualResult;

    /**
     * Eleven positional arguments, most of them Strings. result and actualResult are different
     * values, and swapping two Strings still compiles. Lists are kept as passed, not copied.
     */
    public TestStepResultBean(int id, int index, String step, String data, String result, String status, String comment, List<String> defects, List<AttachmentBean> attachments, List<AttachmentBean> evidences, String actualResult) {
        this.id = id;
        this.index = index;
        this.step = step;
        this.data = data;
        this.result = result;
        this.status = status;
        this.comment = comment;
        this.defects = defects;
        this.attachments = attachments;
        this.evidences = evidences;
        this.actualResult = actualResult;
    }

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

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public List<String> getDefects() {
        return defects;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    public List<AttachmentBean> getEvidences() {
        return evidences;
    }

    public String getActualResult() {
        return actualResult;
    }
}
