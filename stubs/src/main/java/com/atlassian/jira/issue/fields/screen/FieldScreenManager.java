// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

/**
 * Reads and stores screens.
 */
public interface FieldScreenManager {

    FieldScreen getFieldScreen(Long id);

    Collection<FieldScreen> getFieldScreens();

    void createFieldScreen(FieldScreen fieldScreen);

    void updateFieldScreen(FieldScreen fieldScreen);

    void removeFieldScreen(Long id);

    FieldScreenTab createFieldScreenTab(FieldScreen fieldScreen, String name, int position);
}
