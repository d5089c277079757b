package com.soldara.raven.customfield.bean;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

/**
 * The status results of a test for one group (a version, a test plan or an analysis group), one per
 * environment.
 */
@DoNotObfuscate
public class StatusResultBundle {

    private String group;
    private List<StatusResult> statusResults;

    /**
     * Starts with an empty list, so getStatusResults is not null until a null is set.
     */
    public StatusResultBundle() {
        this.statusResults = new ArrayList<>();
    }

    public StatusResultBundle(String group, List<StatusResult> statusResults) {
        this.group = group;
        // The constructor copies the list.
        this.statusResults = new ArrayList<>(statusResults);
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<StatusResult> getStatusResults() {
        return statusResults;
    }

    public void setStatusResults(List<StatusResult> statusResults) {
        // Unlike the constructor, the setter keeps the given list itself.
        this.statusResults = statusResults;
    }
}
