// Stand-in for the Jira host API (com.atlassian.jira.issue.tabpanels).
package com.atlassian.jira.issue.tabpanels;

import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import java.util.Date;

/**
 * An issue tab entry that shows one message.
 */
public class GenericMessageAction implements IssueAction {

    private final String message;

    public GenericMessageAction(String message) {
        this.message = message;
    }

    public String getHtml() {
        return "<div class=\"message-container\">" + message + "</div>";
    }

    public Date getTimePerformed() {
        return null;
    }

    public boolean isDisplayActionAllTab() {
        return false;
    }
}
