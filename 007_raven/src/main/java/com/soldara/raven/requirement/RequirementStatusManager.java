/*
 * Declares requirement status operations. They cover deleting a stored status by id, reading the
 * stored value for a requirement issue, and deriving one status from a map of counts per status.
 * They also recalculate batches of precalculated requirements, either directly with a start time,
 * under a tracked job with a logger, or for one project's scope.
 */
package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.RequirementPreCalc;
import com.soldara.raven.requirement.storage.ReqStatusJobStatus;
import com.soldara.raven.requirement.storage.ReqStorageValue;
import com.soldara.raven.util.XrayLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@RavenComponent
public interface RequirementStatusManager {
	void deleteStatus(final Long reqStatusId);

	ReqStorageValue getStorageValue(final Issue requirement);

	RequirementStatus calculateStatus(final Map<RequirementStatus, Long> testStatusMap);

	void updateStatuses(final List<RequirementPreCalc> requirements, final long startTime);

	void updateStatusesWithJob(final List<RequirementPreCalc> requirements, final ReqStatusJobStatus staJobStatuts,
			final long startTime, final XrayLogger ravenLogger);

	void updateStatusesForScope(Collection<RequirementPreCalc> requirements, String projectKey, String logPrefix);
}
