package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Iterables;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.repository.seq.CachedIssueLinkSequenceProvider;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Links and pre-condition links stored with Active Objects. Each link type maps to its own entity
 * class.
 */
public class IssueLinkRepositoryImpl implements IssueLinkRepository {

    /**
     * Caps each IN list at 1,000 values, since some databases reject longer ones.
     */
    private static final int IN_BATCH_SIZE = 1_000;
    /**
     * The ID breaks ties between equal ranks, so the order stays the same between reads.
     */
    private static final String RANK_ORDER = "RANK ASC, ID ASC";

    private final ActiveObjects activeObjects;
    private final CachedIssueLinkSequenceProvider sequenceProvider;

    public IssueLinkRepositoryImpl(ActiveObjects activeObjects, CachedIssueLinkSequenceProvider sequenceProvider) {
        this.activeObjects = activeObjects;
        this.sequenceProvider = sequenceProvider;
    }

    private List<RavenIssueLink> find(RavenIssueLinkType linkType, Query query) {
        return Arrays.asList(activeObjects.find(linkType.getEntityClass(), query));
    }

    private List<TestPreCondLink> findPreCond(Query query) {
        return Arrays.asList(activeObjects.find(TestPreCondLink.class, query));
    }

    /**
     * Runs the condition with "column IN (?, ...)" appended, once per batch of values.
     */
    private <T> List<T> findIn(String condition, List<Object> params, String column, Collection<?> values,
            Function<Query, List<T>> finder) {
        List<T> result = new ArrayList<>();
        // An empty collection gives no batches, so no query runs and the result is empty.
        for (List<?> batch : Iterables.partition(values, IN_BATCH_SIZE)) {
            String in = column + " IN (" + batch.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")";
            List<Object> all = new ArrayList<>(params);
            all.addAll(batch);
            // An empty condition leaves only the IN clause. Each batch is ordered on its own and
            // the batches are appended, so the order holds only within a batch.
            result.addAll(finder.apply(Query.select()
                    .where(condition.isEmpty() ? in : condition + " AND " + in, all.toArray()).order(RANK_ORDER)));
        }
        return result;
    }

    /**
     * A null version needs IS NULL and takes no parameter, since "= ?" with null matches nothing.
     */
    private static String versionCondition(Integer testVersionId) {
        return testVersionId == null ? "TEST_VERSION_ID IS NULL" : "TEST_VERSION_ID = ?";
    }

    /**
     * The version goes last and only when it is non-null, to match the placeholder
     * versionCondition puts at the end.
     */
    private static Object[] withVersion(Integer testVersionId, Object... params) {
        List<Object> all = new ArrayList<>(Arrays.asList(params));
        if (testVersionId != null) {
            all.add(testVersionId);
        }
        return all.toArray();
    }

    /**
     * One past the highest rank, or 1 with no siblings. E.g. ranks 1 and 4 give 5.
     */
    private int nextRank(List<? extends RavenIssueLink> siblings) {
        return siblings.stream().mapToInt(RavenIssueLink::getRank).max().orElse(0) + 1;
    }

    @Override
    public RavenIssueLink createLink(Long sourceIssueId, Long targetIssueId, Date createdDate,
            RavenIssueLinkType linkType) {
        return activeObjects.create(linkType.getEntityClass(),
                new DBParam("SOURCE_ISSUE", sourceIssueId),
                new DBParam("TARGET_ISSUE", targetIssueId),
                new DBParam("RANK", sequenceProvider.next(sourceIssueId, linkType)),
                new DBParam("CREATED_DATE", createdDate));
    }

    @Override
    public TestPreCondLink createPreCondLink(Long sourceIssueId, Integer testVersionId, Long targetIssueId,
            Date createdDate) {
        return activeObjects.create(TestPreCondLink.class,
                new DBParam("SOURCE_ISSUE", sourceIssueId),
                new DBParam("TARGET_ISSUE", targetIssueId),
                new DBParam("TEST_VERSION_ID", testVersionId),
                new DBParam("RANK", nextRank(getOutwardPreCondLinks(sourceIssueId, testVersionId))),
                new DBParam("CREATED_DATE", createdDate));
    }

    @Override
    public RavenIssueLink getLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType) {
        return findLink(sourceIssueId, targetIssueId, linkType).orElse(null);
    }

    @Override
    public Optional<RavenIssueLink> findLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType) {
        return find(linkType, Query.select().where("SOURCE_ISSUE = ? AND TARGET_ISSUE = ?", sourceIssueId,
                targetIssueId).order(RANK_ORDER).limit(1)).stream().findFirst();
    }

    @Override
    public RavenIssueLink getLinkById(int id, RavenIssueLinkType linkType) {
        return activeObjects.get(linkType.getEntityClass(), id);
    }

    @Override
    public TestPreCondLink getPreCondLink(Long sourceIssueId, Integer testVersionId, Long targetIssueId) {
        // The version condition is last, so its parameter, if any, comes last.
        return findPreCond(Query.select().where("SOURCE_ISSUE = ? AND TARGET_ISSUE = ? AND "
                + versionCondition(testVersionId), withVersion(testVersionId, sourceIssueId, targetIssueId))
                .limit(1)).stream().findFirst().orElse(null);
    }

    @Override
    public List<RavenIssueLink> getAllLinks(RavenIssueLinkType linkType) {
        // All links of the type, in no set order.
        return Arrays.asList(activeObjects.find(linkType.getEntityClass()));
    }

    @Override
    public List<RavenIssueLink> getOutwardLinks(long sourceIssueId, RavenIssueLinkType linkType) {
        return find(linkType, Query.select().where("SOURCE_ISSUE = ?", sourceIssueId).order(RANK_ORDER));
    }

    @Override
    public List<RavenIssueLink> getLinks(Long sourceIssueId, RavenIssueLinkType linkType) {
        return getOutwardLinks(sourceIssueId, linkType);
    }

    @Override
    public List<RavenIssueLink> findLinks(Long sourceIssueId, RavenIssueLinkType linkType) {
        return getOutwardLinks(sourceIssueId, linkType);
    }

    @Override
    public List<RavenIssueLink> findLinksBySource(Long sourceIssueId, RavenIssueLinkType linkType) {
        return getOutwardLinks(sourceIssueId, linkType);
    }

    @Override
    public List<RavenIssueLink> getOutwardLinksBySources(Collection<Long> sourceIssueIds,
            RavenIssueLinkType linkType) {
        return findIn("", Collections.emptyList(), "SOURCE_ISSUE", sourceIssueIds, q -> find(linkType, q));
    }

    @Override
    public List<RavenIssueLink> getOutwardLinksPage(long sourceIssueId, RavenIssueLinkType linkType,
            Integer firstResult, Integer maxResults, boolean last) {
        Query query = Query.select().where("SOURCE_ISSUE = ?", sourceIssueId).order(RANK_ORDER);
        // An offset of zero or less, or a null one, starts from the first link. A null or negative
        // maximum returns all links.
        if (firstResult != null && firstResult > 0) {
            query = query.offset(firstResult);
        }
        if (maxResults != null && maxResults >= 0) {
            query = query.limit(maxResults);
        }
        return find(linkType, query);
    }

    @Override
    public List<RavenIssueLink> getOutwardLinksToTargets(long sourceIssueId, Long[] targetIssueIds,
            RavenIssueLinkType linkType) {
        return findIn("SOURCE_ISSUE = ?", Collections.singletonList(sourceIssueId), "TARGET_ISSUE",
                Arrays.asList(targetIssueIds), q -> find(linkType, q));
    }

    @Override
    public List<RavenIssueLink> getInwardLinks(long targetIssueId, RavenIssueLinkType linkType) {
        return find(linkType, Query.select().where("TARGET_ISSUE = ?", targetIssueId).order(RANK_ORDER));
    }

    @Override
    public List<TestPreCondLink> getOutwardPreCondLinks(long sourceIssueId, Integer testVersionId) {
        return findPreCond(Query.select().where("SOURCE_ISSUE = ? AND " + versionCondition(testVersionId),
                withVersion(testVersionId, sourceIssueId)).order(RANK_ORDER));
    }

    @Override
    public List<TestPreCondLink> getTestPreCondLinks(Long sourceIssueId, Integer testVersionId) {
        return getOutwardPreCondLinks(sourceIssueId, testVersionId);
    }

    @Override
    public List<TestPreCondLink> getOutwardPreCondLinksBySources(Collection<Long> sourceIssueIds,
            Collection<Integer> testVersionIds) {
        // Null versions are dropped, so links without a version never match. The version filter
        // runs in memory, after all links of the sources are read.
        List<Integer> versions = testVersionIds.stream().filter(Objects::nonNull)
                .collect(Collectors.toList());
        return findIn("", Collections.emptyList(), "SOURCE_ISSUE", sourceIssueIds, this::findPreCond).stream()
                .filter(link -> versions.contains(link.getTestVersionId()))
                .collect(Collectors.toList());
    }

    @Override
    public List<TestPreCondLink> getOutwardPreCondLinksToTargets(long sourceIssueId, Integer testVersionId,
            Collection<Long> targetIssueIds) {
        return findIn("SOURCE_ISSUE = ? AND " + versionCondition(testVersionId),
                Arrays.asList(withVersion(testVersionId, sourceIssueId)), "TARGET_ISSUE", targetIssueIds,
                this::findPreCond);
    }

    @Override
    public List<TestPreCondLink> getPreCondLinksForVersions(long sourceIssueId, Collection<Integer> testVersionIds,
            long targetIssueId) {
        return findIn("SOURCE_ISSUE = ? AND TARGET_ISSUE = ?", Arrays.asList(sourceIssueId, targetIssueId),
                "TEST_VERSION_ID", testVersionIds.stream().filter(Objects::nonNull)
                        .collect(Collectors.toList()), this::findPreCond);
    }

    @Override
    public int countOutwardLinks(long sourceIssueId, RavenIssueLinkType linkType) {
        return activeObjects.count(linkType.getEntityClass(), "SOURCE_ISSUE = ?", sourceIssueId);
    }

    @Override
    public int countInwardLinks(long targetIssueId, RavenIssueLinkType linkType) {
        return activeObjects.count(linkType.getEntityClass(), "TARGET_ISSUE = ?", targetIssueId);
    }

    @Override
    public int countTestPlanTestLinks(Long testPlanId, Set<Long> testIssueIds) {
        // Counts rows, so duplicate links to one test each count.
        return getOutwardLinksToTargets(testPlanId, testIssueIds.toArray(new Long[0]),
                RavenIssueLinkType.TESTPLAN_TEST).size();
    }

    @Override
    public void updateRank(int linkId, int rank, RavenIssueLinkType linkType) {
        RavenIssueLink link = getLinkById(linkId, linkType);
        // An unknown id changes nothing.
        if (link == null) {
            return;
        }
        // The siblings of a pre-condition link are the links of its source and version. For other
        // links, they are all outward links of the type.
        List<RavenIssueLink> siblings = new ArrayList<>(link instanceof TestPreCondLink
                ? getOutwardPreCondLinks(link.getSourceIssue(), ((TestPreCondLink) link).getTestVersionId())
                : getOutwardLinks(link.getSourceIssue(), linkType));
        // The link is removed by id and re-inserted, so it appears once.
        siblings.removeIf(sibling -> sibling.getID() == linkId);
        // The rank is 1-based and clamped to the list. With 5 links, rank 0 puts it first, and
        // rank 9 gives min(8, 4) = 4, so it goes last.
        siblings.add(Math.max(0, Math.min(rank - 1, siblings.size())), link);
        // Renumbers from 1 with no gaps and saves only the rows whose rank changed.
        for (int i = 0; i < siblings.size(); i++) {
            RavenIssueLink sibling = siblings.get(i);
            if (sibling.getRank() != i + 1) {
                sibling.setRank(i + 1);
                sibling.save();
            }
        }
    }

    @Override
    public void updateSequence(int linkId, int sequence, RavenIssueLinkType linkType) {
        updateRank(linkId, sequence, linkType);
    }

    @Override
    public void migratePreCondLinksToVersion(long testIssueId, int testVersionId) {
        // Only links without a version are moved; links already on a version are left alone.
        for (TestPreCondLink link : getOutwardPreCondLinks(testIssueId, null)) {
            link.setTestVersionId(testVersionId);
            link.save();
        }
    }

    @Override
    public Optional<RavenIssueLink> deleteLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType) {
        Optional<RavenIssueLink> link = findLink(sourceIssueId, targetIssueId, linkType);
        // Deletes only the first match by rank.
        link.ifPresent(activeObjects::delete);
        return link;
    }

    @Override
    public Optional<RavenIssueLink> deletePreCondLink(Long sourceIssueId, Integer testVersionId, Long targetIssueId) {
        Optional<RavenIssueLink> link = Optional.ofNullable(getPreCondLink(sourceIssueId, testVersionId, targetIssueId));
        link.ifPresent(activeObjects::delete);
        return link;
    }

    @Override
    public int deleteLinks(List<? extends RavenIssueLink> links) {
        // Null or empty makes no delete call.
        if (links == null || links.isEmpty()) {
            return 0;
        }
        activeObjects.delete(links.toArray(new RavenIssueLink[0]));
        // The size of the list passed in; no row count is read back.
        return links.size();
    }

    @Override
    public void deleteOutwardLinks(long sourceIssueId, RavenIssueLinkType linkType) {
        deleteLinks(getOutwardLinks(sourceIssueId, linkType));
    }

    @Override
    public void deleteOutwardLinksToTargets(long sourceIssueId, Long[] targetIssueIds, RavenIssueLinkType linkType) {
        deleteLinks(getOutwardLinksToTargets(sourceIssueId, targetIssueIds, linkType));
    }

    @Override
    public void deleteInwardLinks(long targetIssueId, RavenIssueLinkType linkType) {
        deleteLinks(getInwardLinks(targetIssueId, linkType));
    }

    @Override
    public void deleteInwardLinksFromSources(long targetIssueId, Long[] sourceIssueIds, RavenIssueLinkType linkType) {
        deleteLinks(findIn("TARGET_ISSUE = ?", Collections.singletonList(targetIssueId), "SOURCE_ISSUE",
                Arrays.asList(sourceIssueIds), q -> find(linkType, q)));
    }

    @Override
    public void deleteOutwardPreCondLinks(long sourceIssueId, int testVersionId) {
        // The version is an int, so links without a version are never deleted here.
        deleteLinks(getOutwardPreCondLinks(sourceIssueId, testVersionId));
    }

    @Override
    public void deleteOutwardPreCondLinksToTargets(long sourceIssueId, Integer testVersionId, Long[] targetIssueIds) {
        deleteLinks(getOutwardPreCondLinksToTargets(sourceIssueId, testVersionId, Arrays.asList(targetIssueIds)));
    }

    @Override
    public void deletePreCondLinksForVersions(long sourceIssueId, Collection<Integer> testVersionIds,
            long targetIssueId) {
        deleteLinks(getPreCondLinksForVersions(sourceIssueId, testVersionIds, targetIssueId));
    }

    @Override
    public void deleteInwardPreCondLinksFromSources(long targetIssueId, Collection<Long> sourceIssueIds) {
        deleteLinks(findIn("TARGET_ISSUE = ?", Collections.singletonList(targetIssueId), "SOURCE_ISSUE",
                sourceIssueIds, this::findPreCond));
    }
}
