/*
 * Keeps local issue defects and remote defects as two read-only sets. The constructor copies each
 * input into a new HashSet before wrapping it, so later changes to the caller's sets do not show
 * through. A null input becomes an empty set, so the getters never return null.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class DefectAggregatorBean {
	private final Set<Issue> localDefects;
	private final Set<RemoteDefectBean> remoteDefects;
	
	public DefectAggregatorBean(final Set<Issue> localDefects, final Set<RemoteDefectBean> remoteDefects) {
	    this.remoteDefects = Optional.ofNullable(remoteDefects).map(Sets::newHashSet).map(Collections::unmodifiableSet).orElseGet(Collections::emptySet);
	    this.localDefects = Optional.ofNullable(localDefects).map(Sets::newHashSet).map(Collections::unmodifiableSet).orElseGet(Collections::emptySet);
	}

	public Set<Issue> getLocalDefects() {
		return localDefects;
	}

	public Set<RemoteDefectBean> getRemoteDefects() {
		return remoteDefects;
	}
}
