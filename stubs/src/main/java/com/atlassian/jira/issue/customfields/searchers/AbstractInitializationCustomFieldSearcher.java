// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers).
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/**
 * Base of custom field searchers: keeps the module descriptor the searcher was declared by.
 */
public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {

    private CustomFieldSearcherModuleDescriptor descriptor;

    public void init(CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor) {
        this.descriptor = customFieldSearcherModuleDescriptor;
    }

    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return descriptor;
    }
}
