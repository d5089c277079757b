// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.lucene;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;

public final class ConstantScorePrefixQuery {
    private ConstantScorePrefixQuery() {
    }

    public static Query build(Term term) {
        return new ConstantScoreQuery(new PrefixQuery(term));
    }
}
