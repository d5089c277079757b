package com.soldara.raven.beans;

/**
 * Wraps a single Long requirement value, which may be null.
 */
public class RequirementPreCalc {
    private Long requirement;

    public RequirementPreCalc(Long requirement) {
        this.requirement = requirement;
    }

    public Long getRequirement() {
        return requirement;
    }
}
