package com.soldara.raven.beans.behave;

import java.util.List;

/**
 * One element of a behave report. Tags are plain strings here, unlike the cucumber ElementBean's
 * TagBean list.
 */
public class ElementBean {
    private String keyword;
    private String name;
    private List<String> tags;
    private List<StepBean> steps;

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

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<StepBean> getSteps() {
        return steps;
    }

    public void setSteps(List<StepBean> steps) {
        this.steps = steps;
    }
}
