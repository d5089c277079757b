// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.view).
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Collection;
import java.util.Map;

/**
 * The submitted values of a custom field, by key (null for the plain value).
 */
public interface CustomFieldParams {

    CustomField getCustomField();

    boolean containsKey(String key);

    Collection getAllValues();

    Collection getValuesForKey(String key);

    Collection getValuesForNullKey();

    Object getFirstValueForKey(String key);

    Object getFirstValueForNullKey();

    Map getKeysAndValues();
}
