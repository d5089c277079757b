package com.soldara.raven.rest.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.startup.InMemoryConstantsManager;
import com.atlassian.jira.startup.InMemoryIssueTypeManager;
import com.atlassian.jira.util.MessageSetImpl;
import com.soldara.raven.query.QueryIssuesManagerImpl;
import com.soldara.raven.service.jira.impl.RavenLuceneQueryModifierImpl;
import com.soldara.wrapper.BooleanQueryImpl;
import com.soldara.wrapper.BoostQueryImpl;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.WhitespaceAnalyzerFactoryImpl;

import java.lang.reflect.Proxy;

import org.apache.lucene.search.Query;
import org.junit.Before;
import org.junit.Test;

/**
 * The test set picker of the test plan and test execution screens: the typed text is searched among test
 * sets, with or without sub-tasks as the screen asks.
 */
public class AbstractDataTableResourceTest {

    private final InMemoryIssueTypeManager issueTypes = new InMemoryIssueTypeManager();
    private Query searched;

    /** The real query building; the host search itself is not here, so the query handed to it is kept. */
    private final QueryIssuesManagerImpl queryIssuesManager = new QueryIssuesManagerImpl(
            new WhitespaceAnalyzerFactoryImpl(), new InMemoryConstantsManager(issueTypes), null, null, null, null, null,
            new RavenLuceneQueryModifierImpl(), new BooleanQueryImpl(), new BoostQueryImpl()) {
        // The JQL is returned as given, so no issue type or link clause is added to it.
        @Override
        public String buildJql(String issueTypeCode, boolean isUnlinked, String jql) {
            return jql;
        }

        @Override
        public IssueSearchResults search(SearchService.ParseResult parseResult, Query query) {
            // The Lucene query is kept so the test can read what the picker searched for.
            searched = query;
            return IssueSearchResults.EMPTY;
        }
    };

    private final AbstractDataTableResource resource = new AbstractDataTableResource(null, null) {
    };

    @Before
    public void host() {
        // Every method of this proxy returns null, so there is no logged-in user.
        ComponentAccessor.register(JiraAuthenticationContext.class, (JiraAuthenticationContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {JiraAuthenticationContext.class}, (p, m, a) -> null));
        // Every JQL parse succeeds, with an empty message set.
        ComponentAccessor.register(SearchService.class, (SearchService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SearchService.class},
                (p, m, a) -> new SearchService.ParseResult(null, new MessageSetImpl())));
        // Both types are created before each test so the type clause has ids to name.
        issueTypes.createIssueType("Test Set", "", null);
        issueTypes.createSubTaskIssueType("Sub-task", "", null);
    }

    @Test
    public void testSetPickerKeepsSubTasksOnlyWhenAskedTo() throws Exception {
        // True keeps sub-tasks, so no type clause is added. False restricts the search to regular
        // types, which adds one.
        assertEquals(200, resource.queryIssues(queryIssuesManager, "set", true, "project = CALC").getStatus());
        assertFalse(searched.toString(), searched.toString().contains("type:"));
        resource.queryIssues(queryIssuesManager, "set", false, "project = CALC");
        assertTrue(searched.toString(), searched.toString().contains("type:"));
    }
}
