package com.soldara.wrapper.api.lucene;

import com.atlassian.jira.jql.query.QueryFactoryResult;

import java.util.List;

import org.apache.lucene.search.BooleanClause;

/**
 * Builds the Lucene query for a text search of the given values on a field.
 */
public interface LuceneQueryHandler {

    /**
     * A value that cannot be parsed throws instead of being skipped.
     */
    QueryFactoryResult handle(String fieldName, List<String> values, BooleanClause.Occur occur) throws RavenLuceneParseException;
}
