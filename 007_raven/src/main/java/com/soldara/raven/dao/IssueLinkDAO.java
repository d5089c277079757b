package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.bean.IssueLinkBean;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads issue links and the requirement hierarchy with plain SQL.
 */
@RavenComponent
public interface IssueLinkDAO {

    /**
     * Sub-requirements of the issues; invalidateAll drops the cached links they are read from.
     */
    Set<Long> findSubRequirementIds(Collection<Long> issuesIds);

    /**
     * Takes link type ids, not issue ids.
     */
    Set<Long> findSubRequirementIssueIds(Collection<Long> linkTypes);

    /**
     * Link pairs of the given sources.
     */
    Set<Pair<Long, Long>> findLinkPairsBySource(List<Long> sources);

    /**
     * The (source, defect) pairs of the sources' links of the configured defect link types.
     */
    Set<Pair<Long, Long>> getDefectLinks(List<Long> sources);

    /**
     * The defect links found for the given tests.
     */
    Set<IssueLinkBean> findTestLinkedDefectLinks(List<Long> testIds);

    /**
     * The links of the link type from the tests (sources) to their requirements (destinations).
     */
    Set<IssueLinkBean> findRequirementLinks(Set<Long> testIds, long linkTypeId);

    /**
     * Whether any link joins one of the sources to one of the destinations.
     */
    boolean hasLinks(Collection<Long> sources, List<Long> destinations);

    Set<IssueLinkBean> findTestSetLinks(Collection<Long> sources, List<Long> destinations);

    /**
     * One or more link type ids; all given types are matched.
     */
    Set<IssueLinkBean> findLinksByLinkTypes(List<Long> sources, Collection<Long> destinations, Long... linkTypeId);

    /**
     * As findLinksByLinkTypes, with the link types passed as a collection.
     */
    Set<IssueLinkBean> findLinksBySourceAndDestination(List<Long> sources, Collection<Long> destinations, Collection<Long> linkTypeIds);

    /**
     * The links of one type whose destination is one of the ids.
     */
    Set<IssueLinkBean> findLinksOfLinkType(Collection<Long> destinations, long linkTypeId);

    /**
     * Drops the cached sub-requirement links, so the next reads see link changes.
     */
    void invalidateAll();
}
