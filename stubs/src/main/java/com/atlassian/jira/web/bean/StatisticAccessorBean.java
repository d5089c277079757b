// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

public class StatisticAccessorBean {
    private final ApplicationUser remoteUser;
    private final SearchRequest filter;

    public StatisticAccessorBean(ApplicationUser remoteUser, SearchRequest filter) {
        this.remoteUser = remoteUser;
        this.filter = filter;
    }

    public StatisticMapWrapper<Label, Integer> getAllFilterBy(String type, OrderBy orderBy, Direction direction)
            throws SearchException {
        throw new SearchException("Statistics for " + type + " are not available in the stand-in");
    }

    public enum OrderBy {
        NATURAL, TOTAL
    }

    public enum Direction {
        ASC, DESC
    }
}
