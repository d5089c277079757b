package com.soldara.raven.customfield;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenCustomFieldManagerImpl implements RavenCustomFieldManager {

    private static final Logger LOG = LoggerFactory.getLogger(RavenCustomFieldManagerImpl.class);

    /**
     * The fields whose options are the test types, created with the field: Manual, Cucumber and Generic.
     */
    private static final Set<CustomFieldKey> TEST_TYPE_FIELDS = EnumSet.of(CustomFieldKey.TEST_TYPE, CustomFieldKey.PRECONDITION_TYPE);
    /**
     * Manual comes first.
     */
    private static final List<TestType> DEFAULT_TEST_TYPES = List.of(TestType.MANUAL, TestType.CUCUMBER, TestType.GENERIC);

    private final CustomFieldManager customFieldManager;
    private final CustomTestTypeManager customTestTypeManager;

    public RavenCustomFieldManagerImpl(CustomFieldManager customFieldManager, CustomTestTypeManager customTestTypeManager) {
        this.customFieldManager = customFieldManager;
        this.customTestTypeManager = customTestTypeManager;
    }

    @Override
    public void createCustomFields() {
        // Fields that already exist are skipped, so a new run only creates the missing ones.
        for (CustomFieldKey key : CustomFieldKey.values()) {
            if (CustomFieldUtil.getCustomField(key) == null) {
                createCustomField(key);
            }
        }
    }

    private void createCustomField(CustomFieldKey key) {
        // Null when no custom field type is installed under the full key from getId. The field is
        // then skipped, and a later run tries again.
        final CustomFieldType fieldType = customFieldManager.getCustomFieldType(key.getId());
        if (fieldType == null) {
            LOG.warn("Custom field type '{}' is not installed, field '{}' is not created", key.getId(), key.getName());
            return;
        }
        // The field gets the first searcher offered for its type, if any, and the global context
        // for all issue types.
        final List<CustomFieldSearcher> searchers = customFieldManager.getCustomFieldSearchers(fieldType);
        // With no searcher offered, the field is created with a null searcher.
        final CustomFieldSearcher searcher = searchers == null || searchers.isEmpty() ? null : searchers.get(0);
        final List<JiraContextNode> contexts = Collections.singletonList(GlobalIssueContext.getInstance());
        final List<IssueType> issueTypes = Collections.singletonList(null);
        try {
            final CustomField field = customFieldManager.createCustomField(key.getName(), key.getName(), fieldType, searcher,
                    contexts, issueTypes);
            // The id is stored before the options are made, so a failure while making them does
            // not lead a later run to create the field again.
            CustomFieldUtil.storeCustomFieldId(key, field.getId());
            LOG.info("Custom field '{}' created with id {}", key.getName(), field.getId());
            // Options are made only when the field is created here. An existing field never gets
            // them.
            if (TEST_TYPE_FIELDS.contains(key)) {
                createTestTypeOptions(key, field);
            }
        } catch (GenericEntityException e) {
            // Only this failure is caught. Other exceptions from creating the field or its options
            // propagate.
            LOG.error("Custom field '{}' could not be created", key.getName(), e);
        }
    }

    /**
     * Gives a new test type field its options in its global configuration, each with the kind of its type,
     * as the custom test type manager creates a test type.
     */
    private void createTestTypeOptions(CustomFieldKey key, CustomField field) {
        // The options go in the global configuration, the one the field was created with.
        final FieldConfig config = field.getRelevantConfig(IssueContext.GLOBAL);
        if (config == null) {
            LOG.warn("Custom field '{}' has no global configuration, its test types are not created", key.getName());
            return;
        }
        for (TestType testType : DEFAULT_TEST_TYPES) {
            // A failed type is logged and the loop goes on, so the other types are still created.
            final Optional<CustomTestTypeBean> created = customTestTypeManager.createType(config, testType.getValue(), testType.getKind().getValue());
            if (!created.isPresent()) {
                LOG.error("Test type '{}' of custom field '{}' could not be created", testType.getValue(), key.getName());
            } else if (testType == TestType.MANUAL) {
                // Manual is the field's default value: a Test created without a type is a Manual Test.
                customTestTypeManager.setDefault(config, created.get().getId());
            }
        }
    }
}
