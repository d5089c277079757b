/*
 * A mutable, fluent holder for the filters applied to an autocomplete query: an issue to leave
 * out, a project to restrict to, and two flags. Instances come only from create(). Every setter
 * returns the same object, so calls can be chained. Unset objects come back as empty Optionals
 * rather than null.
 */
package com.soldara.raven.query;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.Optional;

public class QueryFilterOptions {

    private Issue issue;
    private Project project;
    /**
     * Both flags stay false unless set.
     */
    private boolean regularIssueTypesOnly;
    private boolean excludeParent;

    private QueryFilterOptions() {
    }

    public static QueryFilterOptions create() {
        return new QueryFilterOptions();
    }

    public Optional<Issue> getIssue() {
        return Optional.ofNullable(issue);
    }

    public QueryFilterOptions setIssue(Issue issue) {
        this.issue = issue;
        return this;
    }

    public Optional<Project> getProject() {
        return Optional.ofNullable(project);
    }

    public QueryFilterOptions setProject(Project project) {
        this.project = project;
        return this;
    }

    public boolean isRegularIssueTypesOnly() {
        return regularIssueTypesOnly;
    }

    public QueryFilterOptions setRegularIssueTypesOnly(boolean regularIssueTypesOnly) {
        this.regularIssueTypesOnly = regularIssueTypesOnly;
        return this;
    }

    public boolean isExcludeParent() {
        return excludeParent;
    }

    public QueryFilterOptions setExcludeParent(boolean excludeParent) {
        this.excludeParent = excludeParent;
        return this;
    }
}
