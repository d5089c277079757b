package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Service interface for the link entities behind each RavenIssueLinkType; pre-condition links also
 * carry a test version.
 */
@RavenComponent
public interface RavenIssueLinkManager
{
    /**
     * Creates one issue link of the supplied type.
     */
    RavenIssueLink createIssueLink(Issue source, Issue destination, RavenIssueLinkType type);

    /**
     * Creates one pre-condition link from source to destination, bound to the given test version.
     */
    TestPreCondLink createTestPreCondLink(Issue source, Integer destinationVersion, Issue destination);

    /**
     * Creates one pre-condition link per destination, all bound to the same test version.
     */
    List<TestPreCondLink> createTestPreCondLink(Issue source, Integer destinationVersion, List<Issue> destination);

    /**
     * Creates the link between the given Source and destination issue if not previously present
     */
    RavenIssueLink uncheckedCreateIssueLink(Long sourceId, Long destinationId, RavenIssueLinkType type);

    /**
     * Takes link ids as they stand and returns a list of link entities rather than a commit flag.
     */
    List<RavenIssueLink> softCreateIssueLink(Long sourceId,List<Long> destinationIds, RavenIssueLinkType type);
    /**
     * Creates the links between the given sourceId and destinationIds if not previously present
     *
     * @return {@code true} if the transaction is successfully committed, otherwise {@code false}
     */
    boolean uncheckedCreateIssueLink(Long sourceId, Collection<Long> destinationIds, RavenIssueLinkType type);

    /**
     * Creates the links between an issue and a list of issues and returns the corresponding link entities.
     */
    List<RavenIssueLink> createIssueLinks(Collection<Issue> source, Issue destination, RavenIssueLinkType type);

    /**
     * Creates the links between an issue and a list of issues and returns the corresponding link entities.
     */
    List<RavenIssueLink> createIssueLinks(Issue source, Collection<Issue> destination, RavenIssueLinkType type);

    /**
     * Creates the links between an issue and a list of issues and returns the corresponding link entities.
     */
    List<RavenIssueLink> createIssueLinksWithTargetIds(long sourceId, Set<Long> destination, RavenIssueLinkType type);

    /**
     * Returns the {@link RavenIssueLink} between the given source/destination issues if exists, otherwise returns null.
     */
    @Nullable
    RavenIssueLink getIssueLink(Issue source, Issue destination, RavenIssueLinkType type);

    /**
     * Looks up the pre-condition link for one test version; the version is part of the lookup key.
     */
    TestPreCondLink getTestPreCondIssueLink(Issue source, Integer destinationVersion, Issue destination);

    /**
     * Returns the outward linked issues with the given linkType that are not archived.
     */
    List<Issue> getOutwardLinkedUnarchivedIssues(Issue source, RavenIssueLinkType type);

    /**
     * Pre-condition issues of the default test version, skipping archived ones.
     */
    List<Issue> getOutwardPreCondLinkedUnarchivedIssuesDefaultVersion(Issue source);

    /**
     * Pre-condition issues of the given test version, skipping archived ones.
     */
    List<Issue> getOutwardPreCondLinkedUnarchivedIssuesWithVersion(Issue source, Integer version);

    /**
     * Returns the outward linked issues which have the given linkType.
     */
    List<Issue> getOutwardIssueLinks(Issue source, RavenIssueLinkType type);

    /**
     * Pre-condition issues of the given test version, archived ones included.
     */
    List<Issue> getOutwardPreCondLinkIssues(Issue source, Integer version);

    /**
     * Pre-condition issues of the default test version, archived ones included.
     */
    List<Issue> getOutwardDefaultVersionPreCondLinkIssues(Issue source);

    /**
     * Pre-condition link entities of the given test version.
     */
    List<TestPreCondLink> getOutwardPreCondLinks(Issue issue, Integer version);

    /**
     * Pre-condition link entities with no version given.
     */
    List<TestPreCondLink> getOutwardPreCondLinks(Issue issue);

    /**
     * Id-based variant of the issue lookup above, returning issues.
     */
    List<Issue> getOutwardIssueLinks(Long sourceId, RavenIssueLinkType type);

    /**
     * Returns the IDs of outward linked issues which have the given linkType.
     */
    List<Long> getOutwardIssueIdLinks(Long sourceId, RavenIssueLinkType type);

    /**
     * Returns the IDs of outward linked issues which have the given linkType and are not archived.
     */
    List<Long> getOutwardLinkedUnarchivedIssues(Long issueId, RavenIssueLinkType type);

    /**
     * Returns a Set with all the outwardIssueLinks from a Collection of Issues, of the provided link type.
     */
    Set<Long> uncheckGetOutwardIssueIdLinks(Collection<Long> sourceIds, RavenIssueLinkType type);

    /**
     * Returns a Set with all the outwardIssueLinks from a Collection of Issues, of the provided link type.
     * Only returns not archived issues
     */
    Set<Long> uncheckGetOutwardUnarchivedIssueIdLinks(Collection<Long> sourceIds, RavenIssueLinkType type);

    /**
     * Returns source issues for the given destination issue.
     * It allows to filter the linked issues by their archived state.
     */
    List<Issue> getSourceIssues(Issue issue, RavenIssueLinkType type, ArchiveFilterMode filterMode);

    /**
     * Returns the inward linked issues with the given linkType.
     */
    List<Issue> getInwardIssueLinks(Issue issue, RavenIssueLinkType type);

    /**
     * Pre-condition links that point at the given issue.
     */
    List<TestPreCondLink> getInwardTestPreCondLinks(Issue issue);

    /**
     * Returns the inward linked issues with the given linkType that are not archived.
     */
    List<Issue> getInwardLinkedUnarchivedIssues(Issue issue, RavenIssueLinkType type);

    /**
     * Returns the count of inward linked issues with the given linkType.
     */
    long countInwardIssueLinks(Issue issue, RavenIssueLinkType type);

    /**
     * Returns the inward index of all the linked issues given a collection of {@linkplain Issue}
     *
     * @see #getSourceIssues
     */
    List<Issue> getInwardIssueLinks(List<Issue> issue, RavenIssueLinkType type);

    /**
     * Ids of issues linking into the given issue.
     */
    Set<Long> getInwardIssueIdLinks(Issue issue, RavenIssueLinkType type);

    /**
     * Returns the inward index of all the linked issues given an issue ID
     *
     * @see #getSourceIssues
     */
    Set<Long> getInwardIssueIdLinks(long issueId,  RavenIssueLinkType type);

    /**
     * Returns the outward index of all the link objects given an issue
     */
    List<RavenIssueLink> getOutwardIssueLinkObjects(Issue issue, RavenIssueLinkType type);

    /**
     * Returns all the issue link objects that point to linked issues that are not archived
     */
    LinkQueryResult getLinksWithOutwardUnarchivedIssues(Issue issue, RavenIssueLinkType type);

    /**
     * Returns all the pre condition link objects that point to linked issues that are not archived
     */
    LinkQueryResult getPreCondLinksWithOutwardUnarchivedIssues(Issue issue, Integer version);

    /**
     * Variant with no version argument.
     */
    LinkQueryResult getPreCondLinksWithOutwardUnarchivedIssues(Issue issue);
    /**
     * Returns the outward index of all the link objects given an issue
     */
    List<RavenIssueLink> getOutwardIssueLinkObjects(Issue destination, RavenIssueLinkType type, @Nullable Integer limit, @Nullable Integer start, boolean archived) throws LinkException;

    /**
     * Returns the inward index of all the link objects given an issue
     */
    List<RavenIssueLink> getInwardIssueLinkObjects(Issue issue, RavenIssueLinkType type);

    /**
     * Returns all the issue link objects that point to linked issues that are not archived
     */
    LinkQueryResult getLinksWithInwardUnarchivedIssues(Issue issue, RavenIssueLinkType type);

    /**
     * Returns the outwardLinks created until the given date
     */
    List<Issue> getOutwardIssueLinksUntil(Issue source, Date until, RavenIssueLinkType type);

    /**
     * Returns the inwardLinks created until the given date
     */
    List<Issue> getInwardIssueLinksUntil(Issue destination, Date until, RavenIssueLinkType type);

    /**
     * Removes all the links with the given sources issues
     */
    void bulkDeleteInwardTestPreCondLinks(Issue destination, Collection<Issue> sources);
    /**
     * Removes links of the given type from each source to the destination.
     */
    void bulkDeleteInwardIssueLinks(Issue destination,Collection<Issue> sources, RavenIssueLinkType type);

    /**
     * Removes all outward links pointing to not archived issues
     * If {@code removeArchived} is {@code true}, the links to the archived issues are also removed
     */
    void deleteOutwardIssueLinks(Issue source, RavenIssueLinkType type, boolean removeArchived);

    /**
     * Pre-condition counterpart of deleteOutwardIssueLinks, restricted to one test version.
     */
    void deleteOutwardPreCondIssueLinks(Issue source, int version, boolean removeArchived);

    /**
     * Deletes the outward links and returns the removed entities.
     */
    List<RavenIssueLink> deleteOutwardIssueLinksEnforced(Issue source, RavenIssueLinkType type);

    /**
     * Removes all inward links of the type.
     */
    void deleteInwardIssueLinks(Issue destination, RavenIssueLinkType type);

    /**
     * Deletes the inward links and returns the removed entities.
     */
    List<RavenIssueLink> deleteInwardIssueLinksEnforced(Issue destination, RavenIssueLinkType type);

    /**
     * Deletes the link between {@code source} and {@code destination} and returns the associated RavenIssueLink.
     */
    Optional<RavenIssueLink> deleteIssueLink(Issue source, Issue destination, RavenIssueLinkType type);

    /**
     * Source is passed as an id here, unlike deleteIssueLink; empty when nothing was removed.
     */
    Optional<RavenIssueLink> deletePreCondIssueLink(Long source, Integer destinationVersion, Issue destination);

    /**
     * Bulk delete outward links and returns the associated links
     */
    List<RavenIssueLink> bulkDeleteOutwardIssueLinks(Issue source, Collection<Long> destinationIds, RavenIssueLinkType type);

    /**
     * Deletes pre-condition links of one test version to each destination id.
     */
    List<TestPreCondLink> bulkDeleteOutwardTestPreCondLinks(Issue source, Integer destinationVersion, Collection<Long> destinationIds);

    /**
     * Deletes pre-condition links to one destination across several test versions.
     */
    List<TestPreCondLink> bulkDeleteOutwardTestPreCondLinks(Issue issue, Collection<Integer> versions, Issue destinationId);
    /**
     * Bulk delete outward links
     */
    void bulkDeleteOutwardLinks(Issue source, Collection<Long> destinationIds, RavenIssueLinkType type);

    /**
     * Move all the outward and inward links of {@code source} to {@code destination}
     */
    void moveTo(Issue source, Issue destination, int pageSize, RavenIssueLinkType level);

    /**
     * Deletes the {@link RavenIssueLink link entities} where source or destination's issues does not exist on Jira
     * and returns the number of deleted objects
     */
    int deleteInvalidIssueLinks();

    /**
     * Evaluates if any issue link contains an issue ID that does not exist
     * (i.e.: if it was removed from JIRA without an event being fired, or similar)
     */
    boolean hasInvalidIssueLinks();

    /**
     * Counts the number of outward links from an issue
     */
    int countOutwardIssueLinks(long issueId, RavenIssueLinkType type);

    /**
     * Returns the {@link RavenIssueLink} reference by its ID.
     * Please note that the returned value might not reference an existing object. When in doubt, please resort to {@link #safeGetIssueLink(Long, Long, RavenIssueLinkType)}.
     */
    @Deprecated
    RavenIssueLink getIssueLink(Long sourceId, Long destinationId, RavenIssueLinkType type);

    /**
     * Returns the {@link Optional} reference to reference the {@link RavenIssueLink} associating the given IDs if it exists, {@link Optional#EMPTY} otherwise
     */
    Optional<RavenIssueLink> safeGetIssueLink(Long sourceId, Long destinationId, RavenIssueLinkType type);

    /**
     * Lookup keyed by an int test id instead of a source/destination pair.
     */
    Optional<RavenIssueLink> safeGetIssueLink(int testId, RavenIssueLinkType type);

    /**
     * Counts the number of links between the given target and the given sources.
     *
     * @param targetId testPlanId
     * @param sourceIds testsIds
     */
    int countTestPlanTestLinks(Long targetId, Set<Long> sourceIds);

    /**
     * Synchronizes the pre-condition links of the given test version.
     */
    void synchronizePreConditions(TestVersion testVersion);

    /**
     * Moves pre-condition links of the given issue onto the given test version.
     */
    void migratePreCondLinkFromTestToVersion(Issue destID, int version);
}
