// Stand-in for the Jira host: translations of field names.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import java.util.Locale;

/**
 * The stand-in host keeps no translations: a custom field's name is its own name in every locale.
 */
public class InMemoryTranslationManager implements TranslationManager {

    @Override
    public String getCustomFieldNameTranslation(CustomField customField, Locale locale) {
        return customField == null ? null : customField.getUntranslatedName();
    }
}
