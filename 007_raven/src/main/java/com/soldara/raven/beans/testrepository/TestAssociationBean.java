package com.soldara.raven.beans.testrepository;

import java.util.List;

/**
 * Holds an association context and target issue keys; both stay null until their setters run.
 */
public class TestAssociationBean {
    private String associationContext;
    private List<String> targetIssueKeys;

    public TestAssociationBean() {
    }

    public String getAssociationContext() {
        return associationContext;
    }

    public void setAssociationContext(String associationContext) {
        this.associationContext = associationContext;
    }

    public List<String> getTargetIssueKeys() {
        return targetIssueKeys;
    }

    public void setTargetIssueKeys(List<String> targetIssueKeys) {
        this.targetIssueKeys = targetIssueKeys;
    }
}
