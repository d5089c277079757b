// Stand-in for the Jira host: label helpers (the plug-in calls none of their members).
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.label.LabelUtil;

/**
 * The host's label helpers; the stand-in interface declares no member, as the plug-in only injects it.
 */
public class InMemoryLabelUtil implements LabelUtil {
}
