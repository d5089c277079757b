// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.layout.field).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

/**
 * How one field shows on a field layout.
 */
public interface FieldLayoutItem {

    OrderableField getOrderableField();

    String getRendererType();
}
