// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;

/**
 * A field on a screen tab.
 */
public interface FieldScreenLayoutItem {

    String getFieldId();

    int getPosition();

    OrderableField getOrderableField();

    void remove();
}
