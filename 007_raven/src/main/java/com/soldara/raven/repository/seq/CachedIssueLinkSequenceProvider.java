package com.soldara.raven.repository.seq;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.Collection;

/**
 * Hands out the ranks of new Raven issue links going out of a source issue. The last rank given is kept per
 * source issue and link type, so only the first call for them reads the database.
 */
@RavenComponent
public interface CachedIssueLinkSequenceProvider {

    /**
     * The rank for the next link of the type going out of the source issue: one above the highest rank of its
     * links of that type.
     */
    int next(long sourceIssueId, RavenIssueLinkType linkType);

    /**
     * Forgets the ranks kept for the given source issues, for every link type, so that the next call reads them
     * again.
     */
    void clear(Collection<Long> sourceIssueIds);
}
