package com.soldara.raven.dao;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Reads and updates the host's issue rows.
 */
@RavenComponent
public interface JiraIssueDAO {

    int countByProject(Project project);

    /**
     * Takes project ids, despite the method name.
     */
    Set<Long> findIssueIdsByIssueType(List<Long> projectIds);

    Set<Long> findActiveIssueIds(Project project);

    Set<Long> findAllIssueIds(Project project);

    /**
     * Of the given ids, those whose issue type is one of the types.
     */
    Set<Long> findIssueIdsByIdsAndTypes(Collection<Long> ids, Collection<String> issueTypes);

    /**
     * Of the given ids, those whose issue exists.
     */
    Set<Long> findIssueIdsByIds(Collection<Long> ids);

    Optional<Integer> countByIssueType(String issueTypeId);

    Optional<Integer> countByTestType(TestType type);

    Optional<Integer> countByPrecondition(Long id);

    Optional<Integer> countByTestTypeId(Long id);

    /**
     * Moves the values of the custom field from the old option to the new one.
     */
    void updateCustomFieldValue(Long oldOptionId, Long newOptionId, long customFieldId);

    int countByRavenIssueType(RavenIssueType issueType);

    /**
     * Changes only the issues in the set, from the old test type id to the new one.
     */
    void updateTestTypeForIssues(Long olderId, long newId, long customFieldId, Set<Long> issueIdList);

    /**
     * The issues of the test type.
     */
    List<Long> findIssueIdsByTestType(TestType testType);
}
