package com.soldara.raven.beans.testrepository;

import java.util.List;

/**
 * Outcome of an association: the tests that were associated and the issues they target, both as
 * string lists.
 */
public class AssociationResult {
    private List<String> associatedTests;
    private List<String> targetIssues;

    public AssociationResult(List<String> associatedTests, List<String> targetIssues) {
        this.associatedTests = associatedTests;
        this.targetIssues = targetIssues;
    }

    public List<String> getAssociatedTests() {
        return associatedTests;
    }

    public List<String> getTargetIssues() {
        return targetIssues;
    }
}
