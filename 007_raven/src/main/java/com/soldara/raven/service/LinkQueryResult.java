package com.soldara.raven.service;

import com.soldara.raven.model.RavenIssueLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Links whose other issue is not archived, with the number of links left out because it is.
 */
public class LinkQueryResult {
    private final List<RavenIssueLink> links;
    private final int archivedCount;

    public LinkQueryResult(List<? extends RavenIssueLink> links, int archivedCount) {
        // Copied, so later changes to the caller's list do not reach this result; a null list
        // throws a NullPointerException.
        this.links = new ArrayList<>(links);
        this.archivedCount = archivedCount;
    }

    public List<RavenIssueLink> getLinks() {
        // Returns the internal copy itself, so a caller's changes to it show in this result.
        return links;
    }

    public int getArchivedCount() {
        return archivedCount;
    }

    /**
     * The number of archived links, shown beside the table.
     */
    public int getAdditionalData() {
        return archivedCount;
    }

    /**
     * The number of archived links: more links exist than listed when it is above 0.
     */
    public int getHasMore() {
        return archivedCount;
    }

    /**
     * The number of links left out of the list (archived).
     */
    public int getTotalCount() {
        return archivedCount;
    }
}
