// Stand-in for the Jira host: the JQL names of custom fields in the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.user.ApplicationUser;

/**
 * A custom field is named in JQL by its name when no other custom field has that name, else by its primary name
 * ({@code cf[id]}).
 */
public class InMemoryCustomFieldInputHelper implements CustomFieldInputHelper {

    private final CustomFieldManager customFieldManager;

    public InMemoryCustomFieldInputHelper(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName) {
        return customFieldManager.getCustomFieldObjectsByName(fieldName).size() == 1 ? fieldName : primaryName;
    }
}
