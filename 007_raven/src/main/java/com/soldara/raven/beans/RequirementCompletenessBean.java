package com.soldara.raven.beans;

/**
 * Counts and completeness are stored as given. Nothing here checks that ok, nok and notRun add up
 * to total, or bounds completeness.
 */
public class RequirementCompletenessBean {
    private Long issueId;
    private int total;
    private int ok;
    private int nok;
    private int notRun;
    private double completeness;

    public RequirementCompletenessBean(Long issueId, int total, int ok, int nok, int notRun, double completeness) {
        this.issueId = issueId;
        this.total = total;
        this.ok = ok;
        this.nok = nok;
        this.notRun = notRun;
        this.completeness = completeness;
    }

    public Long getIssueId() {
        return issueId;
    }

    public int getTotal() {
        return total;
    }

    public int getOk() {
        return ok;
    }

    public int getNok() {
        return nok;
    }

    public int getNotRun() {
        return notRun;
    }

    public double getCompleteness() {
        return completeness;
    }
}
