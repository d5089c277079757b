package com.soldara.raven.beans.testrepository;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class IntegrityInfo {
    private boolean corrupted;
    private int count;
    private List<String> messages;

    public IntegrityInfo(boolean corrupted, int count, List<String> messages) {
        this.corrupted = corrupted;
        this.count = count;
        this.messages = messages;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public int getCount() {
        return count;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * A result with no corruption, a count of zero and an empty message list.
     */
    public static IntegrityInfo valid() {
        return new IntegrityInfo(false, 0, Collections.emptyList());
    }

    /**
     * Chains checks: a corrupted result is returned as it is and next is never called; otherwise
     * next gives the result.
     */
    public IntegrityInfo ifValid(Supplier<IntegrityInfo> next) {
        return corrupted ? this : next.get();
    }
}
