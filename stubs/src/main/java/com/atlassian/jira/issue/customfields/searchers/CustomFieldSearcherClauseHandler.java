// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers).
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.query.operator.Operator;
import java.util.Set;

/**
 * What JQL a custom field searcher takes.
 */
public interface CustomFieldSearcherClauseHandler {

    Set<Operator> getSupportedOperators();
}
