package com.soldara.raven.requirement;

import com.atlassian.jira.project.Project;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * What a requirement selection is restricted to: issue ids, projects, creation end date, extra JQL and
 * the requirement statuses in a scope. Built with the with* methods.
 */
public class JqlFilterCriteria {

  /**
   * Empty collections and null fields stand for no restriction.
   */
  private Collection<Long> issueIds = Collections.emptyList();
  private List<Project> projects = Collections.emptyList();
  private DateTime endDate;
  private String additionalJql;
  private RequirementScope<?> scope;
  private RequirementSelectionScope selectionScope;
  private boolean scopeFilteringMode;
  private boolean bypassPermissions;

  /**
   * No restriction at all: every requirement is selected
   */
  public JqlFilterCriteria withDefaults() {
    this.issueIds = Collections.emptyList();
    this.projects = Collections.emptyList();
    this.endDate = null;
    this.additionalJql = null;
    this.scope = null;
    this.selectionScope = null;
    this.scopeFilteringMode = false;
    this.bypassPermissions = false;
    return this;
  }

  public JqlFilterCriteria withProjects(List<Project> projects) {
    // Copies the list, so the caller's later changes don't alter the criteria. Null means no
    // project restriction.
    this.projects = projects != null ? new ArrayList<>(projects) : Collections.emptyList();
    return this;
  }

  public JqlFilterCriteria withScope(RequirementScope<?> scope) {
    this.scope = scope;
    return this;
  }

  /**
   * Keeps the requirements that have one of the statuses in the scope
   */
  public JqlFilterCriteria withStatuses(RequirementStatus[] statuses) {
    // statuses must not be null. Arrays.asList keeps a view of the array, so changing the array
    // later changes the selection.
    this.selectionScope = new RequirementSelectionScope(Arrays.asList(statuses));
    return this;
  }

  public JqlFilterCriteria withBypassPermissions(boolean bypassPermissions) {
    this.bypassPermissions = bypassPermissions;
    return this;
  }

  /**
   * Returns this same object, so with* calls made after build still change it.
   */
  public JqlFilterCriteria build() {
    return this;
  }

  public Collection<Long> getIssueIds() {
    return issueIds;
  }

  public List<Project> getProjects() {
    return projects;
  }

  public DateTime getEndDate() {
    return endDate;
  }

  public String getAdditionalJql() {
    return additionalJql;
  }

  public RequirementScope<?> getScope() {
    return scope;
  }

  public RequirementSelectionScope getSelectionScope() {
    return selectionScope;
  }

  public boolean isScopeFilteringMode() {
    return scopeFilteringMode;
  }
}
