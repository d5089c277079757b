package com.soldara.raven.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.startup.InMemoryConstantsManager;
import com.atlassian.jira.startup.InMemoryIssueTypeManager;
import com.soldara.raven.service.jira.impl.RavenLuceneQueryModifierImpl;
import com.soldara.wrapper.BooleanQueryImpl;
import com.soldara.wrapper.BoostQueryImpl;
import com.soldara.wrapper.WhitespaceAnalyzerFactoryImpl;

import org.junit.Test;

/**
 * The issue pickers' search: the typed text becomes a Lucene query over keys, project keys and summaries,
 * built with the wrapper's analyzer and query builders.
 */
public class QueryIssuesManagerImplTest {

    private final InMemoryIssueTypeManager issueTypes = new InMemoryIssueTypeManager();

    private final QueryIssuesManagerImpl manager = new QueryIssuesManagerImpl(new WhitespaceAnalyzerFactoryImpl(),
            new InMemoryConstantsManager(issueTypes), null, null, null, null, null,
            new RavenLuceneQueryModifierImpl(), new BooleanQueryImpl(), new BoostQueryImpl());

    private String query(String text, boolean regularIssueTypesOnly) {
        return manager.buildFilteredQuery(text, QueryFilterOptions.create().setRegularIssueTypesOnly(regularIssueTypesOnly))
                .get().toString();
    }

    @Test
    public void searchesAnIssueKeyExactlyFirstThenByPrefixAndInSummaries() {
        // The text is trimmed first. The exact key is weighted 2.0 and a key prefix 1.5. Then the
        // lower-cased text is matched as a summary prefix, and its words, split at the dash, as
        // summary terms.
        assertEquals("+((key:CALC-12)^2.0 (+ConstantScore(key:CALC-12*))^1.5 (+summary:calc-12*)"
                + " (+summary:calc +summary:12))", query(" CALC-12 ", true));
    }

    @Test
    public void digitsAlsoSearchTheKeyNumberAndWordsTheProjectKey() {
        // Digits alone also match the number part of keys: exactly at 1.8, and as a prefix at 1.5.
        assertTrue(query("12", true).contains("(keynumpart:12)^1.8 (+ConstantScore(keynumpart:12*))^1.5"));
        String words = query("calc adds", true);
        // Each word must match as a project key prefix, weighted 1.8 together. Words without
        // digits add no key number clause.
        assertTrue(words, words.contains("(+ConstantScore(projkey:calc*) +ConstantScore(projkey:adds*))^1.8"));
        assertFalse(words.contains("keynumpart"));
    }

    @Test
    public void onlyDashesStillGiveAQuery() {
        // Text made only of dashes is not blank, so a query still comes back.
        assertTrue(manager.buildFilteredQuery("--", QueryFilterOptions.create()).isPresent());
    }

    @Test
    public void restrictsToRegularIssueTypesUnlessTheRestrictionIsSkipped() {
        String task = issueTypes.createIssueType("Task", "", null).getId();
        String subTask = issueTypes.createSubTaskIssueType("Sub-task", "", null).getId();
        // With the option set to false, the query requires the regular type id and leaves the
        // sub-task's out. With it set to true, no type clause is added.
        String restricted = query("calc", false);
        assertTrue(restricted, restricted.endsWith(" +(type:" + task + ")"));
        assertFalse(restricted.contains("type:" + subTask));
        assertFalse(query("calc", true).contains("type:"));
    }

    @Test
    public void blankTextGivesNoQuery() {
        // Text that is blank once trimmed gives no query at all.
        assertFalse(manager.buildFilteredQuery("  ", QueryFilterOptions.create()).isPresent());
    }
}
