package com.soldara.raven.beans.behave;

import java.util.List;

/**
 * Root of a behave report. Same shape as the cucumber FeatureBean, except tags are strings and
 * keyword takes the place of uri.
 */
public class FeatureBean {
    private String keyword;
    private String name;
    private List<String> tags;
    private List<ElementBean> elements;
    private String context;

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

    public List<ElementBean> getElements() {
        return elements;
    }

    public void setElements(List<ElementBean> elements) {
        this.elements = elements;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
