// Stand-in for the Jira host: parses JQL and searches the in-memory issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/**
 * Parses JQL with the JQL parser and runs queries through the in-memory search provider: a query is valid when
 * the provider can evaluate all its clauses. Searches as a user find the issues the user may browse; searches
 * that override security find all. A query the provider cannot evaluate fails the search (as an
 * {@link IllegalArgumentException} where the signature allows no {@link SearchException}).
 */
public class InMemorySearchService implements SearchService {

    private final InMemorySearchProvider searchProvider;
    private final JqlQueryParser jqlQueryParser;
    private final JqlStringSupport jqlStringSupport;

    public InMemorySearchService(InMemorySearchProvider searchProvider, JqlQueryParser jqlQueryParser,
            JqlStringSupport jqlStringSupport) {
        this.searchProvider = searchProvider;
        this.jqlQueryParser = jqlQueryParser;
        this.jqlStringSupport = jqlStringSupport;
    }

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        MessageSet errors = new MessageSetImpl();
        try {
            return new ParseResult(jqlQueryParser.parseQuery(query), errors);
        } catch (JqlParseException e) {
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    /**
     * The query's own text, else the query written as JQL by the host's JQL string support.
     */
    @Override
    public String getJqlString(Query query) {
        return query.getQueryString() != null ? query.getQueryString() : jqlStringSupport.generateJqlString(query);
    }

    @Override
    public MessageSet validateQuery(ApplicationUser searcher, Query query) {
        // The searcher is ignored in this stub, while Jira checks each clause against what that
        // user may see.
        MessageSet messages = new MessageSetImpl();
        try {
            searchProvider.check(query);
        } catch (SearchException e) {
            messages.addErrorMessage(e.getMessage());
        }
        return messages;
    }

    @Override
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        return searchProvider.page(searchProvider.find(query, searcher, false), pager);
    }

    @Override
    public SearchResults searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) {
        try {
            return searchProvider.page(searchProvider.find(query, searcher, true), pager);
        } catch (SearchException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public long searchCount(ApplicationUser searcher, Query query) throws SearchException {
        return searchProvider.find(query, searcher, false).size();
    }
}
