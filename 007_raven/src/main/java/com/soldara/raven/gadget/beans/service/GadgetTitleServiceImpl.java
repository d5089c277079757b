package com.soldara.raven.gadget.beans.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Finds the names shown in gadget titles from the host's filters, projects, versions and issues
 */
public class GadgetTitleServiceImpl implements GadgetTitleService {

  private static final String FILTER_PREFIX = "filter-";
  private static final String PROJECT_PREFIX = "project-";

  private final SearchRequestManager searchRequestManager;
  private final ProjectManager projectManager;
  private final VersionManager versionManager;
  private final IssueManager issueManager;

  public GadgetTitleServiceImpl(SearchRequestManager searchRequestManager, ProjectManager projectManager,
                                VersionManager versionManager, IssueManager issueManager) {
    this.searchRequestManager = searchRequestManager;
    this.projectManager = projectManager;
    this.versionManager = versionManager;
    this.issueManager = issueManager;
  }

  @Override
  public Optional<String> getSavedFilterTitle(String savedFilterId) {
    // Accepts "12" or "filter-12", while "filter-abc" is empty. A null returned by the manager
    // becomes empty through map.
    return parseId(savedFilterId, FILTER_PREFIX)
        .map(searchRequestManager::getSearchRequestById)
        .map(SearchRequest::getName)
        .filter(StringUtils::isNotBlank);
  }

  @Override
  public Optional<String> getFilterTitle(String savedFilterId) {
    return getSavedFilterTitle(savedFilterId);
  }

  @Override
  public Optional<String> getFilterName(String savedFilterId) {
    return getSavedFilterTitle(savedFilterId);
  }

  @Override
  public Optional<String> getProjectName(String projectId) {
    // Accepts "10000" or "project-10000"; a null project from the manager becomes empty through
    // map.
    return parseId(projectId, PROJECT_PREFIX)
        .map(projectManager::getProjectObj)
        .map(Project::getName)
        .filter(StringUtils::isNotBlank);
  }

  @Override
  public Optional<String> getExecScopeTitle(String execScope, Long versionId, String testPlanKey) {
    return getScopeTitle(execScope, GadgetTitleParameter.parseVersionId(versionId), testPlanKey);
  }

  @Override
  public Optional<String> getScopeTitle(String execScope, Long versionId, String testPlanKey) {
    return getScopeTitle(execScope, GadgetTitleParameter.parseVersionId(versionId), testPlanKey);
  }

  @Override
  public Optional<String> getScopeTitle(String execScope, String versionId, String testPlanKey) {
    // A blank scope returns empty before fromName is tried.
    if (StringUtils.isBlank(execScope)) {
      return Optional.empty();
    }
    final GadgetTitleParameter parameter;
    try {
      // fromName reports an unknown scope name with IllegalArgumentException, which becomes an
      // empty result below.
      parameter = GadgetTitleParameter.fromName(execScope);
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
    // The parameter picks which of testPlanKey or versionId to use, and the lookup it hands to
    // this service.
    return parameter.lookupFunction.apply(this, parameter.selectValue(testPlanKey, versionId));
  }

  @Override
  public Optional<String> getEnvironmentTitle(String environment) {
    return getEnvironmentName(environment);
  }

  @Override
  public Optional<String> getEnvironmentName(String environment) {
    // Trimmed so " QA " shows as "QA"; whitespace only gives empty.
    return Optional.ofNullable(environment).map(String::trim).filter(StringUtils::isNotEmpty);
  }

  @Override
  public Optional<String> findVersionTitle(String versionId) {
    // The empty prefix leaves the value as it is, so only bare digits such as "10100" are
    // accepted.
    return parseId(versionId, "")
        .map(versionManager::getVersion)
        .map(Version::getName)
        .filter(StringUtils::isNotBlank);
  }

  @Override
  public Optional<String> findTestPlanTitle(String testPlan) {
    if (StringUtils.isBlank(testPlan)) {
      return Optional.empty();
    }
    final String value = testPlan.trim();
    // All digits is read as an issue id ("10200"); anything else is read as a key ("PLAN-7").
    // Either way the key is returned.
    final Issue issue = NumberUtils.isDigits(value)
        ? issueManager.getIssueObject(Long.valueOf(value))
        : issueManager.getIssueObject(value);
    // An issue that is not found gives empty.
    return Optional.ofNullable(issue).map(Issue::getKey);
  }

  /**
   * Trims, strips the prefix once and accepts only digits, so " filter-42 " gives 42, and "-42",
   * "4.2", "FILTER-42" and "filter-filter-42" give empty. Digits beyond the long range make
   * Long.valueOf throw NumberFormatException.
   */
  private Optional<Long> parseId(String value, String prefix) {
    if (StringUtils.isBlank(value)) {
      return Optional.empty();
    }
    final String id = StringUtils.removeStart(value.trim(), prefix);
    return NumberUtils.isDigits(id) ? Optional.of(Long.valueOf(id)) : Optional.empty();
  }
}
