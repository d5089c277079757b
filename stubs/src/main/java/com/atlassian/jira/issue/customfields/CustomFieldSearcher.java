// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/**
 * Searches issues by the value of a custom field.
 */
public interface CustomFieldSearcher {

    void init(CustomFieldSearcherModuleDescriptor descriptor);

    void init(CustomField field);

    CustomFieldSearcherModuleDescriptor getDescriptor();

    SearcherInformation<CustomField> getSearchInformation();

    SearchInputTransformer getSearchInputTransformer();

    SearchRenderer getSearchRenderer();

    CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
