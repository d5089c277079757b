package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.testversion.CucumberDefinition;

/**
 * Scenario types of Cucumber tests.
 */
@RavenComponent
public interface ScenarioTypeManager {
    /**
     * Resolves the scenario type from the test issue itself.
     */
    ScenarioType resolveIssueType(Issue issue);

    /**
     * Resolves the scenario type from a Cucumber definition instead of an issue.
     */
    ScenarioType resolveDefinitionType(CucumberDefinition cucumberDefinition);

    /**
     * Resolves the issue's scenario type for one test version of it, for iterations.
     */
    ScenarioType resolveIssueTypeForIterations(Issue issue, Integer testVersionId);

    /**
     * Resolves the scenario type from raw Cucumber text.
     */
    ScenarioType resolveTextType(String text);
}
