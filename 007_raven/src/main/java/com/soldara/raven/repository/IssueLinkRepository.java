package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The links between issues kept by the plug-in (test set - test, test plan - test, test execution -
 * test plan, test - pre-condition per test version). The outward links of a source are ranked.
 */
@RavenComponent
public interface IssueLinkRepository {

    /**
     * The rank is the next value of the sequence for the source and link type.
     */
    RavenIssueLink createLink(Long sourceIssueId, Long targetIssueId, Date createdDate, RavenIssueLinkType linkType);

    /**
     * A null version makes a link of the test without a version. The rank is one past the highest
     * rank among the links of that source and version.
     */
    TestPreCondLink createPreCondLink(Long sourceIssueId, Integer testVersionId, Long targetIssueId, Date createdDate);

    /**
     * The link, or null.
     */
    RavenIssueLink getLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType);

    /**
     * The first by rank, then id, when the pair is linked more than once.
     */
    Optional<RavenIssueLink> findLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType);

    RavenIssueLink getLinkById(int id, RavenIssueLinkType linkType);

    TestPreCondLink getPreCondLink(Long sourceIssueId, Integer testVersionId, Long targetIssueId);

    List<RavenIssueLink> getAllLinks(RavenIssueLinkType linkType);

    /**
     * The outward links of the source, by rank.
     */
    List<RavenIssueLink> getOutwardLinks(long sourceIssueId, RavenIssueLinkType linkType);

    /**
     * Same as getOutwardLinks.
     */
    List<RavenIssueLink> getLinks(Long sourceIssueId, RavenIssueLinkType linkType);

    /**
     * Same as getOutwardLinks.
     */
    List<RavenIssueLink> findLinks(Long sourceIssueId, RavenIssueLinkType linkType);

    /**
     * Same as getOutwardLinks.
     */
    List<RavenIssueLink> findLinksBySource(Long sourceIssueId, RavenIssueLinkType linkType);

    /**
     * Sources are read in batches of 1,000, so the order by rank holds only within a batch. An
     * empty collection gives an empty list.
     */
    List<RavenIssueLink> getOutwardLinksBySources(Collection<Long> sourceIssueIds, RavenIssueLinkType linkType);

    /**
     * A page of the outward links by rank; null bounds mean from the first, or all.
     */
    List<RavenIssueLink> getOutwardLinksPage(long sourceIssueId, RavenIssueLinkType linkType, Integer firstResult,
            Integer maxResults, boolean last);

    /**
     * Targets are read in batches, ordered by rank within each batch.
     */
    List<RavenIssueLink> getOutwardLinksToTargets(long sourceIssueId, Long[] targetIssueIds,
            RavenIssueLinkType linkType);

    List<RavenIssueLink> getInwardLinks(long targetIssueId, RavenIssueLinkType linkType);

    List<TestPreCondLink> getOutwardPreCondLinks(long sourceIssueId, Integer testVersionId);

    List<TestPreCondLink> getTestPreCondLinks(Long sourceIssueId, Integer testVersionId);

    /**
     * Returns only links whose version is among the non-null ids, so links without a version never
     * match.
     */
    List<TestPreCondLink> getOutwardPreCondLinksBySources(Collection<Long> sourceIssueIds,
            Collection<Integer> testVersionIds);

    List<TestPreCondLink> getOutwardPreCondLinksToTargets(long sourceIssueId, Integer testVersionId,
            Collection<Long> targetIssueIds);

    /**
     * Null version ids are dropped before the query.
     */
    List<TestPreCondLink> getPreCondLinksForVersions(long sourceIssueId, Collection<Integer> testVersionIds,
            long targetIssueId);

    int countOutwardLinks(long sourceIssueId, RavenIssueLinkType linkType);

    int countInwardLinks(long targetIssueId, RavenIssueLinkType linkType);

    /**
     * Counts link rows, so a test linked twice counts twice.
     */
    int countTestPlanTestLinks(Long testPlanId, Set<Long> testIssueIds);

    /**
     * Moves the link to the rank among the links of its source, shifting the links between.
     */
    void updateRank(int linkId, int rank, RavenIssueLinkType linkType);

    /**
     * Same as updateRank.
     */
    void updateSequence(int linkId, int sequence, RavenIssueLinkType linkType);

    /**
     * Gives the pre-condition links of the test without a version to the version.
     */
    void migratePreCondLinksToVersion(long testIssueId, int testVersionId);

    /**
     * Deletes only the first link by rank and returns it; empty when there is none.
     */
    Optional<RavenIssueLink> deleteLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType);

    /**
     * A null version deletes the link without a version.
     */
    Optional<RavenIssueLink> deletePreCondLink(Long sourceIssueId, Integer testVersionId, Long targetIssueId);

    /**
     * Deletes the links and returns how many were deleted.
     */
    int deleteLinks(List<? extends RavenIssueLink> links);

    void deleteOutwardLinks(long sourceIssueId, RavenIssueLinkType linkType);

    void deleteOutwardLinksToTargets(long sourceIssueId, Long[] targetIssueIds, RavenIssueLinkType linkType);

    void deleteInwardLinks(long targetIssueId, RavenIssueLinkType linkType);

    void deleteInwardLinksFromSources(long targetIssueId, Long[] sourceIssueIds, RavenIssueLinkType linkType);

    /**
     * Only the links of that version; those without a version are kept.
     */
    void deleteOutwardPreCondLinks(long sourceIssueId, int testVersionId);

    void deleteOutwardPreCondLinksToTargets(long sourceIssueId, Integer testVersionId, Long[] targetIssueIds);

    void deletePreCondLinksForVersions(long sourceIssueId, Collection<Integer> testVersionIds, long targetIssueId);

    void deleteInwardPreCondLinksFromSources(long targetIssueId, Collection<Long> sourceIssueIds);
}
