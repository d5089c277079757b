// Stand-in for the Jira host API (com.atlassian.jira.issue.link).
package com.atlassian.jira.issue.link;

/**
 * A type of issue links.
 */
public interface IssueLinkType {

    Long getId();

    String getName();

    String getInward();

    String getOutward();

    String getStyle();

    boolean isSubTaskLinkType();

    boolean isSystemLinkType();
}
