package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the plug-in's issue links with plain SQL.
 */
@RavenComponent
public interface RavenIssueLinkDAO {

    /**
     * For the links of the type whose destination is one of the ids: the destinations of each source.
     */
    Map<Long, Set<Long>> findDestinationIdsByType(Set<Long> destinationIds, RavenIssueLinkType linkType);

    /**
     * The targets of the source's links whose issue is not archived.
     */
    Set<Long> getUnarchivedTargetIds(Long sourceIssueId, RavenIssueLinkType linkType);

    /**
     * As getUnarchivedTargetIds, for precondition links of one test version.
     */
    Set<Long> getUnarchivedPreCondTargetIds(Long sourceIssueId, Integer testVersionId);

    /**
     * The sources of the target's links whose issue is not archived.
     */
    Set<Long> getUnarchivedSourceIds(Long targetIssueId, RavenIssueLinkType linkType);

    /**
     * The tests linked to the test plans.
     */
    Set<Long> getTestIdsFromTestPlans(Collection<Long> testPlanIds);

    /**
     * The targets of all the plug-in's links from the issues.
     */
    Set<Long> findLinkedIssueIds(List<Long> sourceIssueIds);

    /**
     * The ids of the links between the project's test plans and tests of any of the projects.
     */
    Set<Long> getTestPlanLinkIds(Long projectId, Set<Long> projectIds);
}
