// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.manager).
package com.atlassian.jira.issue.customfields.manager;

/**
 * Stores settings of custom fields by data type and key.
 */
public interface GenericConfigManager {

    void update(String dataType, String key, Object value);

    Object retrieve(String dataType, String key);

    void remove(String dataType, String key);
}
