package com.soldara.raven.dao.bean;

import java.util.Objects;

/**
 * Equal by step id and index together, so one step at indexes 0 and 1 gives two keys. The hash
 * agrees with equals.
 */
public class StepKey {

    private final int stepId;
    private final long index;

    public StepKey(int stepId, long index) {
        this.stepId = stepId;
        this.index = index;
    }

    public int getStepId() {
        return stepId;
    }

    public long getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StepKey)) {
            return false;
        }
        StepKey other = (StepKey) o;
        return stepId == other.stepId && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepId, index);
    }
}
