// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/**
 * A screen: tabs of fields.
 */
public interface FieldScreen {

    Long DEFAULT_SCREEN_ID = 1L;

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    List<FieldScreenTab> getTabs();

    FieldScreenTab getTab(int tabPosition);

    FieldScreenTab addTab(String tabName);

    void removeTab(int tabPosition);

    void moveFieldScreenTabToPosition(int tabPosition, int newPosition);

    boolean containsField(String fieldId);

    void store();

    void remove();
}
