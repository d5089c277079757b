package com.soldara.raven.query;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.soldara.raven.RavenComponent;
import com.soldara.wrapper.IssueSearchResults;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.lucene.search.Query;

@RavenComponent
public interface QueryIssuesManager {


    /**
     * Page size used when the "jira.ajax.autocomplete.limit" property is missing or not a number.
     */
    int DEFAULT_LIMIT = 20;

    int MAX_LIMIT = 100;

    /**
     * Keyword placed between the jql and the sort field by orderByJql.
     */
    String ORDER_BY = "order by";

    String ASC = "asc";

    /**
     * Lucene index field holding the issue key; exact and prefix key matches and the exclusions
     * all use it.
     */
    String KEY_FIELD = "key";


    /**
     * Runs the parsed jql for the logged-in user, narrowed by the optional Lucene query, returning
     * at most one page.
     */
    @Nonnull
    IssueSearchResults search(@Nonnull SearchService.ParseResult parseResult, @Nullable Query query) throws SearchException;

    /**
     * Builds a Jql from given fields and issue type.
     *
     * @param issueType the issue type.
     * @param includeIssueHistory whether to restrict the result to issues in the user's issue history
     * @param extraJql additional jql to append
     * @return the built jql from the parameters.
     */
    @Nonnull
    String buildJql(@Nullable String issueType, boolean includeIssueHistory, @Nullable String extraJql);

    /**
     * Builds a query from given fields and predicates suitable for autocomplete.
     *
     * @param input the input to be processed
     * @return an optional of the built query. The query is only present if the input needs to be processed.
     */
    @Nonnull
    Optional<Query> buildFilteredQuery(@Nullable String input, @Nonnull QueryFilterOptions options);


    /**
     * Creates a new order by clause.
     *
     * @param jql the jql to modify
     * @param field the sort field
     * @param direction the sort direction
     * @return the new jql with the order by clause
     */
    @Nonnull
    String orderByJql(String jql, String field, String direction);
}
