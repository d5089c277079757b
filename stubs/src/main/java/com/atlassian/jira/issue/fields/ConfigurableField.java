// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.project.Project;
import java.util.List;

/**
 * A field that has configuration schemes.
 */
public interface ConfigurableField<V> extends OrderableField<V> {

    List<Project> getAssociatedProjectObjects();
}
