// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

/**
 * An old and a new value of a field.
 */
public class ModifiedValue<V> {

    private final V oldValue;
    private final V newValue;

    public ModifiedValue(V oldValue, V newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public V getOldValue() {
        return oldValue;
    }

    public V getNewValue() {
        return newValue;
    }
}
