// Stand-in for the Jira host API (com.atlassian.jira.plugin.issuetabpanel).
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

/**
 * One entry shown in an issue tab panel.
 */
public interface IssueAction
{
    String getHtml();

    Date getTimePerformed();

    boolean isDisplayActionAllTab();
}
