package com.soldara.raven.customfield;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenCustomFieldManagerImpl implements RavenCustomFieldManager {

    private static final Logger LOG = LoggerFactory.getLogger(RavenCustomFieldManagerImpl.class);

    private final CustomFieldManager customFieldManager;

    public RavenCustomFieldManagerImpl(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public void createCustomFields() {
        for (CustomFieldKey key : CustomFieldKey.values()) {
            if (CustomFieldUtil.getCustomField(key) == null) {
                createCustomField(key);
            }
        }
    }

    private void createCustomField(CustomFieldKey key) {
        final CustomFieldType fieldType = customFieldManager.getCustomFieldType(key.getId());
        if (fieldType == null) {
            LOG.warn("Custom field type '{}' is not installed, field '{}' is not created", key.getId(), key.getName());
            return;
        }
        // The field gets the first searcher offered for its type, if any, and the global context
        // for all issue types.
        final List<CustomFieldSearcher> searchers = customFieldManager.getCustomFieldSearchers(fieldType);
        final CustomFieldSearcher searcher = searchers == null || searchers.isEmpty() ? null : searchers.get(0);
        final List<JiraContextNode> contexts = Collections.singletonList(GlobalIssueContext.getInstance());
        final List<IssueType> issueTypes = Collections.singletonList(null);
        try {
            final CustomField field = customFieldManager.createCustomField(key.getName(), key.getName(), fieldType, searcher,
                    contexts, issueTypes);
            CustomFieldUtil.storeCustomFieldId(key, field.getId());
            LOG.info("Custom field '{}' created with id {}", key.getName(), field.getId());
        } catch (GenericEntityException e) {
            LOG.error("Custom field '{}' could not be created", key.getName(), e);
        }
    }
}
