package com.soldara.raven.beans;

public class RequirementCompletenessBean {
    private String key;
    private int total;
    private int ok;
    private int nok;
    private int notRun;
    private double completeness;

    public RequirementCompletenessBean(String key, int total, int ok, int nok, int notRun, double completeness) {
        this.key = key;
        this.total = total;
        this.ok = ok;
        this.nok = nok;
        this.notRun = notRun;
        this.completeness = completeness;
    }

    public String getKey() {
        return key;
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
