// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;
import java.util.Map;

/**
 * A select field with a parent and a child option.
 */
public abstract class CascadingSelectCFType extends AbstractCustomFieldType<Map<String, Option>, Option> {
}
