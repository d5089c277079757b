package com.soldara.raven.service.executionresult;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.util.OperationResult;
import java.util.Optional;
import javax.validation.constraints.NotNull;

/**
 * Finds the tests that imported results refer to.
 */
@RavenComponent
public interface JQLTestSearcherHelper {
    /**
     * testKey is annotated not null. projectKey carries no such annotation in any method.
     */
    Optional<IssueMatch> findTestByKey(@NotNull String testKey);

    OperationResult<IssueMatch> findTestForVersion(String testKey, TestType testType, String projectKey);

    Optional<IssueMatch> findTest(@NotNull String testKey, String projectKey);

    Optional<IssueMatch> findTestOrDefault(@NotNull String testKey, String projectKey);

    Optional<IssueMatch> findTestForIssue(@NotNull String uniqueId, Issue issue);
}
