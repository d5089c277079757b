package com.soldara.raven.appmigration.beans.preflight;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Outcome of the pre-flight check: one entry per link check and, when one failed, the keys of the
 * projects that would have to be migrated with the selection.
 */
@DoNotObfuscate
public class PreFlightBean {

    @JsonProperty
    private final List<LinkBean> links;

    @JsonProperty
    private final List<String> linkedProjects;

    /**
     * With no linked projects given, an immutable empty list is used, so the field is never null
     * through this constructor.
     */
    public PreFlightBean(List<LinkBean> links) {
        this(links, Collections.emptyList());
    }

    public PreFlightBean(List<LinkBean> links, List<String> linkedProjects) {
        this.links = links;
        this.linkedProjects = linkedProjects;
    }

    public List<LinkBean> getLinks() {
        return links;
    }

    public List<String> getLinkedProjects() {
        return linkedProjects;
    }

    /**
     * An empty links list counts as success, because allMatch on an empty stream is true. A null
     * list throws NullPointerException here.
     */
    public boolean isSuccess() {
        return links.stream().allMatch(LinkBean::isSuccess);
    }
}
