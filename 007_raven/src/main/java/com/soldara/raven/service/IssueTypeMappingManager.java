package com.soldara.raven.service;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.activecontextware.ActiveContext;

import java.util.List;
import java.util.Set;

/**
 * The Jira issue types mapped as requirements and defects, globally or for one project, and the Raven ones.
 */
@RavenComponent
public interface IssueTypeMappingManager {
    /**
     * Issue types mapped as requirements (global mapping).
     */
    List<IssueType> getRequirementIssueTypes();

    /**
     * As the no-argument form, but with the requirement mapping that applies in the context, which
     * may be a project's rather than the global one.
     */
    List<IssueType> getRequirementIssueTypes(ActiveContext context);

    /**
     * Issue types mapped as defects (global mapping).
     */
    List<IssueType> getDefectIssueTypes();

    /**
     * As the no-argument form, but with the defect mapping that applies in the context.
     */
    List<IssueType> getDefectIssueTypes(ActiveContext context);

    /**
     * Ids of the issue types mapped as defects in the context.
     */
    Set<String> getDefectIssueTypeIdsForScope(ActiveContext context);

    /**
     * Issue types mapped as requirements in the context.
     */
    List<IssueType> getIssuesTypeForScope(ActiveContext context);

    /**
     * Same as {@link #getRequirementIssueTypes()}.
     */
    List<IssueType> getMappedIssueTypes();

    /**
     * Same as {@link #getRequirementIssueTypes()}.
     */
    List<IssueType> getIssueTypes();

    /**
     * Same as {@link #getRequirementIssueTypes()}.
     */
    List<IssueType> getIssueTypeMappings();

    /**
     * Issue types that tests can cover: requirements and defects.
     */
    List<IssueType> getCoverableIssueTypes();

    /**
     * The Raven test issue types.
     */
    List<IssueType> getTestIssueTypes();

    /**
     * The Raven test set issue types.
     */
    List<IssueType> getTestSetIssueTypes();
}
