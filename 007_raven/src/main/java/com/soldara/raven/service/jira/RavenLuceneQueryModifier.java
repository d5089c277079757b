package com.soldara.raven.service.jira;

import com.soldara.raven.RavenComponent;

import org.apache.lucene.search.Query;

/**
 * Makes a query fit for searching the issue index: a boolean query made only of excluding
 * clauses matches nothing in Lucene, so it is given a clause that matches every issue.
 */
@RavenComponent
public interface RavenLuceneQueryModifier {
    /**
     * Queries that are not boolean come back as they are. Boolean clauses nested at any depth are
     * modified too.
     */
    Query modify(Query query);
}
