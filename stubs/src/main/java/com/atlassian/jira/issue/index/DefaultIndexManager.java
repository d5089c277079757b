// Stand-in for the Jira host API (com.atlassian.jira.issue.index).
package com.atlassian.jira.issue.index;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * The host's index manager; only its search analyzer is used.
 */
public final class DefaultIndexManager {

    public static final Analyzer ANALYZER_FOR_SEARCHING = new StandardAnalyzer();

    private DefaultIndexManager() {
    }
}
