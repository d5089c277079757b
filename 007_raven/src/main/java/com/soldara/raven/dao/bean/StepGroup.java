package com.soldara.raven.dao.bean;

import java.util.Set;

public class StepGroup {

    private final long issueId;
    private final Set<StepKey> steps;

    public StepGroup(long issueId, Set<StepKey> steps) {
        this.issueId = issueId;
        this.steps = steps;
    }

    public long getIssueId() {
        return issueId;
    }

    public Set<StepKey> getSteps() {
        return steps;
    }

    /**
     * Counts distinct StepKey pairs, since steps is a set; two equal keys count once.
     */
    public long getCount() {
        return steps.size();
    }
}
