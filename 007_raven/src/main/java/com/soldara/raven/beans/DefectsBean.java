/*
 * Holds local issue defects and remote defect strings, replacing a null argument with an empty
 * collection so the getters never return null. Unlike DefectAggregatorBean, it keeps the caller's
 * collections as given, without copying or wrapping.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class DefectsBean {

    private final Set<Issue> defects;

    private final List<String> remoteDefects;

    public DefectsBean(final Set<Issue> defects, final List<String> remoteDefects) {
        this.defects = Optional.ofNullable(defects).orElseGet(Collections::emptySet);
        this.remoteDefects = Optional.ofNullable(remoteDefects).orElseGet(Collections::emptyList);

    }

    public Set<Issue> getDefects() {
        return defects;
    }

    public List<String> getRemoteDefects() {
        return remoteDefects;
    }

}
