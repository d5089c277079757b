/*
 * Component contract for finding the ids of issues, within the given requirement scopes, whose
 * test run status is among the given statuses.
 */
package com.soldara.raven.customfield;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collection;
import java.util.List;

@RavenComponent
public interface TestRunStatusJQLSearcher {
    List<Long> findIssueIds(Collection<RequirementScope> scopes, Collection<TestRunStatus> statuses);
}
