// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.IssueOperation;
import java.util.Collection;

/**
 * Which screen shows for which issue operation.
 */
public interface FieldScreenScheme {

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems();

    FieldScreenSchemeItem getFieldScreenSchemeItem(IssueOperation issueOperation);

    void addFieldScreenSchemeItem(FieldScreenSchemeItem fieldScreenSchemeItem);

    FieldScreen getFieldScreen(IssueOperation issueOperation);

    void store();

    void remove();
}
