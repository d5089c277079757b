/*
 * Declares the mapping between Raven issue type definitions and Jira IssueType objects, type
 * checks on issues, and storage of the Jira issue type id kept for each Raven type. Most lookups
 * come in pairs: a plain form and a safe form that returns an Optional. The predicates marked
 * @Nullable accept a null issue.
 */
package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;

import java.util.Optional;

import javax.annotation.Nullable;

@RavenComponent
public interface RavenIssueTypeService
{
    IssueType findIssueType(RavenIssueType ravenIssueType);
    Optional<IssueType> safeFindIssueType(RavenIssueType ravenIssueType);
    /**
     * Takes the accepted types as varargs, so one call can check an issue against several types.
     */
    boolean validateIssueOfType(Issue issue, RavenIssueType... valid);
    void validateExecutionIssue(Issue issue);
    boolean isExecutionIssue(Issue issue);
    /**
     * Also takes the types as varargs, and may be given a null issue.
     */
    boolean isIssueOfType(@Nullable Issue issue, RavenIssueType... types);
    boolean isTest(@Nullable Issue issue);
    boolean isTestSet(@Nullable Issue issue);
    boolean isPreCondition(@Nullable Issue issue);
    boolean isTestExecution(@Nullable Issue issue);
    boolean isSubTaskTestExecution(@Nullable Issue issue);
    boolean isTestPlan(@Nullable Issue issue);

    IssueType getIssueType(RavenIssueType ravenIssueType);
    Optional<IssueType> safeGetIssueType(RavenIssueType ravenIssueType);

    RavenIssueType findIssueTypeDefById(String issueTypeId);
    Optional<RavenIssueType> safeFindIssueTypeDefById(String issueTypeId);
    /**
     * May return null; safeGetIssueTypeDef gives the same lookup as an Optional.
     */
    @Nullable
    RavenIssueType getIssueTypeDef(IssueType ravenIssueType);
    Optional<RavenIssueType> safeGetIssueTypeDef(IssueType issueType);

    String getStoredIssueTypeId(RavenIssueType ravenIssueType);
    Optional<String> safeGetStoredIssueTypeId(RavenIssueType ravenIssueType);
    void storeIssueTypeId(RavenIssueType ravenIssueType, String id);

    boolean isXrayIssue(@Nullable Issue issue);
}
