// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/**
 * A search: its query, and for a saved filter its id, owner, name and description.
 */
public class SearchRequest {

    private Long id;
    private Query query;
    private ApplicationUser owner;
    private String name;
    private String description;

    public SearchRequest() {
    }

    public SearchRequest(Query query) {
        this.query = query;
    }

    public SearchRequest(Query query, ApplicationUser owner, String name, String description) {
        this.query = query;
        this.owner = owner;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
