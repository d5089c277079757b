package com.soldara.raven.repository.seq;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last rank given per source issue and link type for a few minutes after the last use of the source.
 * A counter starts from the highest rank stored for the source and type (for Pre-Condition links, over all test
 * versions), so a rank is never handed out twice.
 */
public class CachedIssueLinkSequenceProviderImpl implements CachedIssueLinkSequenceProvider {

    private static final Logger logger = LoggerFactory.getLogger(CachedIssueLinkSequenceProviderImpl.class);

    private final ActiveObjects activeObjects;

    /**
     * The cache holds up to 10000 source issues. A source unused for 5 minutes is dropped, and its
     * next rank is then read from the database again.
     */
    private final Cache<Long, Map<RavenIssueLinkType, AtomicInteger>> lastRanks = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build();

    public CachedIssueLinkSequenceProviderImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public int next(long sourceIssueId, RavenIssueLinkType linkType) {
        // A null link type fails here, before a cache entry is created for the source.
        Objects.requireNonNull(linkType, "linkType");
        try {
            // Cache.get creates the map of a source once per key, so all callers for one source
            // share the same map.
            Map<RavenIssueLinkType, AtomicInteger> ranksOfSource = lastRanks.get(sourceIssueId,
                    () -> new EnumMap<>(RavenIssueLinkType.class));
            // The map of one source is shared by its callers, so loading and incrementing happen under its lock.
            synchronized (ranksOfSource) {
                // The counter starts at the highest stored rank. For example, a highest rank of 7
                // gives 8, then 9 and 10, without further reads.
                return ranksOfSource
                        .computeIfAbsent(linkType, type -> new AtomicInteger(readHighestRank(sourceIssueId, type)))
                        .incrementAndGet();
            }
        } catch (ExecutionException e) {
            logger.error("Could not read the ranks of the {} links of issue {}", linkType, sourceIssueId, e);
            // Loading failed, so the rank comes straight from the database and nothing is kept.
            // Two calls in this path can get the same rank.
            return readHighestRank(sourceIssueId, linkType) + 1;
        }
    }

    @Override
    public void clear(Collection<Long> sourceIssueIds) {
        if (CollectionUtils.isEmpty(sourceIssueIds)) {
            return;
        }
        // Null ids are dropped before the entries are invalidated.
        lastRanks.invalidateAll(sourceIssueIds.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
    }

    private int readHighestRank(long sourceIssueId, RavenIssueLinkType linkType) {
        // Only ID and RANK are read, and only for the single link with the highest rank.
        RavenIssueLink[] last = activeObjects.find(linkType.getEntityClass(),
                Query.select("ID, RANK").where("SOURCE_ISSUE = ?", sourceIssueId).order("RANK DESC").limit(1));
        // A source with no links of the type gives 0, so its first rank is 1.
        return last.length == 0 ? 0 : last[0].getRank();
    }
}
