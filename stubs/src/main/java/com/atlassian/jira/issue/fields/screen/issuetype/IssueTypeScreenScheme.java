// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen.issuetype).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.Collection;

/**
 * Which screen scheme serves which issue type.
 */
public interface IssueTypeScreenScheme {

    Long getId();

    String getName();

    void setName(String name);

    Collection<IssueTypeScreenSchemeEntity> getEntities();

    IssueTypeScreenSchemeEntity getEntity(String issueTypeId);

    void addEntity(IssueTypeScreenSchemeEntity entity);

    FieldScreenScheme getEffectiveFieldScreenScheme(IssueType issueType);

    void store();

    void remove();
}
