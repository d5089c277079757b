/*
 * Finds which of the given issue ids no longer exist. When there are more ids than the limit, they
 * are queried in fixed-size batches and the results merged.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BulkQueryUtil {

    // Official jdbc has limit of 32767
    public static final int JDBC_POSTGRES_PARAM_LIMIT = 32767;
    /**
     * Batches stay below the parameter limit defined above.
     */
    public static final int PARAMS_BATCH_SIZE = 32000;

    public static Set<Long> getIdsOfMissingIssues(Set<Long> issueIds) {
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        Set<Long> missingIssueIds;

        // For 70,000 ids this makes three queries, of 32,000, 32,000 and 6,000 ids; 32,767 or
        // fewer go in a single call.
        if (issueIds.size() > JDBC_POSTGRES_PARAM_LIMIT) {

            List<List<Long>> issueIdsPartioned = Lists.partition(new ArrayList<>(issueIds), PARAMS_BATCH_SIZE);

            missingIssueIds =  new HashSet<>();

            for (List<Long> part : issueIdsPartioned) {
                missingIssueIds.addAll(issueManager.getIdsOfMissingIssues(Sets.newHashSet(part)));
            }
        } else {
            missingIssueIds = issueManager.getIdsOfMissingIssues(issueIds);
        }
        return missingIssueIds;
    }
}
