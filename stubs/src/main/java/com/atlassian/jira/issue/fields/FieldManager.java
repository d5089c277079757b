// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

/**
 * Reads the fields of the host.
 */
public interface FieldManager {

    Field getField(String id);

    ConfigurableField getConfigurableField(String id);

    NavigableField getNavigableField(String id);

    boolean isExistingCustomField(String id);

    Set<NavigableField> getAllAvailableNavigableFields() throws FieldException;

    Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException;

    Set<SearchableField> getSystemSearchableFields();

    void refresh();
}
