// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class QueryFactoryResult {
    private final Query luceneQuery;
    private final boolean mustNotOccur;

    public QueryFactoryResult(Query luceneQuery) {
        this(luceneQuery, false);
    }

    public QueryFactoryResult(Query luceneQuery, boolean mustNotOccur) {
        this.luceneQuery = luceneQuery;
        this.mustNotOccur = mustNotOccur;
    }

    public static QueryFactoryResult createFalseResult() {
        return new QueryFactoryResult(new BooleanQuery.Builder().build());
    }

    public Query getLuceneQuery() {
        return luceneQuery;
    }

    public boolean mustNotOccur() {
        return mustNotOccur;
    }
}
