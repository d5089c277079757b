package com.soldara.raven.customfield.searchers.requirementstatus.group;

import com.atlassian.jira.jql.operand.QueryLiteral;

import java.util.List;

/**
 * An index value converter that may turn one JQL literal into several index values.
 */
public interface MultiValueLiteralExpander {

    /**
     * The index values the literal stands for; empty when it stands for none.
     */
    List<String> expand(QueryLiteral literal);
}
