package com.soldara.raven.beans.cucumber;

import java.util.List;

/**
 * One feature of a cucumber report, with its scenarios in elements. Tags are TagBean objects,
 * unlike the behave FeatureBean's strings.
 */
public class FeatureBean {
    private String name;
    private String uri;
    private List<TagBean> tags;
    private List<ElementBean> elements;
    private String context;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<TagBean> getTags() {
        return tags;
    }

    public void setTags(List<TagBean> tags) {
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
