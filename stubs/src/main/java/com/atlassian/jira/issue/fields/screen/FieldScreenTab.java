// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/**
 * A tab of a screen.
 */
public interface FieldScreenTab {

    Long getId();

    String getName();

    int getPosition();

    List<FieldScreenLayoutItem> getFieldScreenLayoutItems();

    FieldScreenLayoutItem getFieldScreenLayoutItem(String fieldId);

    void addFieldScreenLayoutItem(String fieldId);

    void addFieldScreenLayoutItem(String fieldId, int position);

    void removeFieldScreenLayoutItem(int position);

    void remove();
}
