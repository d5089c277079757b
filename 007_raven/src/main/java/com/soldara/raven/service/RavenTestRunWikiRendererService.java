/*
 * Supplies a Jira wiki renderer factory either for one test run or for a test id together with a
 * set of integer ids.
 */
package com.soldara.raven.service;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;

import java.util.Set;

@RavenComponent
public interface RavenTestRunWikiRendererService
{
    WikiRendererFactory getRendererForRun(TestRun run);
    WikiRendererFactory getRendererForRuns(int testId, Set<Integer> collect);
}
