package com.soldara.raven.jqlfunc;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.util.Collections;
import java.util.List;

/**
 * Arguments of {@link DefectsCreatedDuringTestExecutionFunction}: the execution issue or the saved
 * filter, the assignee usernames (none by default) and the messages found while reading them.
 */
class DefectsCreatedDuringTestExecutionParams {

    Issue issue;
    SearchRequest searchRequest;
    /**
     * Empty until assignee names are given, so callers can iterate it without a null check.
     */
    List<String> usernames = Collections.emptyList();
    /**
     * Created here and final, so every error and warning found while reading the arguments goes
     * into this one set.
     */
    final MessageSet messages = new MessageSetImpl();

    DefectsCreatedDuringTestExecutionParams(DefectsCreatedDuringTestExecutionFunction function) {
    }
}
