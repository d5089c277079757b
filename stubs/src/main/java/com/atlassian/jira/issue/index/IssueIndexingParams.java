// Stand-in for the Jira host API (com.atlassian.jira.issue.index).
package com.atlassian.jira.issue.index;

/**
 * What a reindex of issues covers besides the issues themselves.
 */
public final class IssueIndexingParams {

    private final boolean indexComments;
    private final boolean indexChangeHistory;

    private IssueIndexingParams(boolean indexComments, boolean indexChangeHistory) {
        this.indexComments = indexComments;
        this.indexChangeHistory = indexChangeHistory;
    }

    public boolean isIndexComments() {
        return indexComments;
    }

    public boolean isIndexChangeHistory() {
        return indexChangeHistory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds the parameters.
     */
    public static final class Builder {
        private boolean indexComments = true;
        private boolean indexChangeHistory = true;

        public Builder setComments(boolean indexComments) {
            this.indexComments = indexComments;
            return this;
        }

        public Builder setChangeHistory(boolean indexChangeHistory) {
            this.indexChangeHistory = indexChangeHistory;
            return this;
        }

        public IssueIndexingParams build() {
            return new IssueIndexingParams(indexComments, indexChangeHistory);
        }
    }
}
