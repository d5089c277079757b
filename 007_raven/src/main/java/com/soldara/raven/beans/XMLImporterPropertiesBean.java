/*
 * Accumulates the results of an XML import: requirement strings, test issues, labels and an error
 * flag, which start as empty lists and false. Results from several imports can be merged into one
 * bean with concat.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

public class XMLImporterPropertiesBean {

    private List<String> requirements = new ArrayList<>();
    private List<Issue> tests = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private boolean hasErrors = false;

    public List<String> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<String> requirements) {
        this.requirements = requirements;
    }

    public List<Issue> getTests() {
        return tests;
    }

    public void setTests(List<Issue> tests) {
        this.tests = tests;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public boolean getHasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public void addRequirement(String req) {
        requirements.add(req);
    }

    public void addTest(Issue test) {
        tests.add(test);
    }

    /**
     * Each space becomes an underscore, so "smoke test" is stored as "smoke_test".
     */
    public void addLabel(String label) {
        labels.add(label.replace(' ', '_'));
    }

    /**
     * Appends the other bean's three lists to this bean's lists and keeps duplicates. The other
     * bean's hasErrors flag is not copied.
     */
    public void concat(XMLImporterPropertiesBean importerProperties) {
        requirements.addAll(importerProperties.getRequirements());
        tests.addAll(importerProperties.getTests());
        labels.addAll(importerProperties.getLabels());
    }
}
