/*
 * Declares the lookup that lists the test runs setting a requirement issue's status within a given
 * requirement scope.
 */
package com.soldara.raven.rest.helpers;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunAffectingStatusBean;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.List;

@RavenComponent
public interface TestRunsAffectingStatusHelper {

    List<TestRunAffectingStatusBean> findAffectingStatuses(Issue issue, RequirementScope scope);
}
