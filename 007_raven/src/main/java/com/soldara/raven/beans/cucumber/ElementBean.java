package com.soldara.raven.beans.cucumber;

import java.util.List;

/**
 * One scenario from a cucumber report. Hooks in before and after, and each step, can carry
 * embeddings through EvidenceSupport. Field names serve as the JSON keys unless renamed.
 */
public class ElementBean {
    private String keyword;
    private String name;
    private String type;
    private List<TagBean> tags;
    private List<HookBean> before;
    private List<StepBean> steps;
    private List<HookBean> after;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<TagBean> getTags() {
        return tags;
    }

    public void setTags(List<TagBean> tags) {
        this.tags = tags;
    }

    public List<HookBean> getBefore() {
        return before;
    }

    public void setBefore(List<HookBean> before) {
        this.before = before;
    }

    public List<StepBean> getSteps() {
        return steps;
    }

    public void setSteps(List<StepBean> steps) {
        this.steps = steps;
    }

    public List<HookBean> getAfter() {
        return after;
    }

    public void setAfter(List<HookBean> after) {
        this.after = after;
    }
}
