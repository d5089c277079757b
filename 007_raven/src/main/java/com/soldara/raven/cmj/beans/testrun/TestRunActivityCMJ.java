/*
 * Describes one test run activity entry: action, sub-element, author, a created value and a list
 * of ActivityItemCMJ changes. It is set through the full constructor or by a mapper and exposes
 * getters only.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class TestRunActivityCMJ {
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String action;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String subElement;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String author;
    /**
     * A primitive long, so it reads 0 when a bean made by the no-argument constructor gets no
     * value for it.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long created;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<ActivityItemCMJ> items;

    public TestRunActivityCMJ() {
    }

    /**
     * The items list is stored as the caller's reference, so later changes to that list show
     * through getItems.
     */
    public TestRunActivityCMJ(String action, String subElement, String author, long created, List<ActivityItemCMJ> items) {
        this.action = action;
        this.subElement = subElement;
        this.author = author;
        this.created = created;
        this.items = items;
    }

    public String getAction() {
        return action;
    }

    public String getSubElement() {
        return subElement;
    }

    public String getAuthor() {
        return author;
    }

    public long getCreated() {
        return created;
    }

    public List<ActivityItemCMJ> getItems() {
        return items;
    }
}
