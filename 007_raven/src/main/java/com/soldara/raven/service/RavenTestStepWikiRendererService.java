/*
 * Supplies a Jira wiki renderer factory for steps, selected by a test execution id and a test id.
 */
package com.soldara.raven.service;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.soldara.raven.RavenComponent;

@RavenComponent
public interface RavenTestStepWikiRendererService
{
    WikiRendererFactory getRendererForSteps(long testExecutionId, long testId);
}
