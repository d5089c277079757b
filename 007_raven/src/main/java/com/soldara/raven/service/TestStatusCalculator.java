package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import org.joda.time.DateTime;

/**
 * Calculates test statuses from test runs.
 */
@RavenComponent
public interface TestStatusCalculator {
    /**
     * A single scope gives at most one bundle, hence Optional. The scope-collection forms return
     * lists.
     */
    Optional<StatusResultBundle> calculateForIssue(Issue issue, RequirementScope scope);

    List<StatusResultBundle> calculateForScopes(Issue testExecution, Collection<TestPlanScope> scopes);

    List<StatusResultBundle> calculateForScopesAndRuns(Collection<? extends RequirementScope> scope, List<TestRunAdapter> runs);

    /**
     * Takes the same inputs as calculateForScopesAndRuns, but the collection must be of
     * RequirementScope itself, not of a subtype.
     */
    List<StatusResultBundle> calculateForScopeRuns(Collection<RequirementScope> scopes, List<TestRunAdapter> runs);

    /**
     * The caller supplies the runs, and date fixes the moment the statuses are calculated for.
     */
    List<StatusResultBundle> calculateAtTime(Collection<TestRunAdapter> runs, Collection<? extends RequirementScope> scopes, DateTime date);

    Optional<StatusResultBundle> calculateForRequirement(Issue testExecution, Issue requirementIssue, RequirementScope scope);

    Optional<StatusResultBundle> calculateFirstAtTime(Issue issue, Collection<TestRunAdapter> runs, RequirementScope scope, DateTime date, ArchiveFilterMode archiveFilterMode);

    List<StatusResultBundle> calculateForRequirementScopes(Issue issue, Issue requirementIssue, Collection<? extends RequirementScope> scopes, ArchiveFilterMode archiveFilterMode);
}
