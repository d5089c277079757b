// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Locale;

/**
 * Translations of field names.
 */
public interface TranslationManager {
    String getCustomFieldNameTranslation(CustomField customField, Locale locale);
}
