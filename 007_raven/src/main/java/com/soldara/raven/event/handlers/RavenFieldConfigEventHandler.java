/*
 * Writes issue change-history entries when a Raven custom field is deleted, disabled or enabled,
 * one entry per affected test issue. The component registers with the EventPublisher once Spring
 * has set its properties and unregisters on destroy, so its three listener methods receive events
 * only while registered. Each listener wraps the event's user, field bean and per-test values map
 * in a logger subclass. applyChanges walks the map, skips ids with no issue, renders that test's
 * step values as one text, and records a single change item under the manual test steps field
 * name. Delete and disable put the text in the old-value slot; enable puts it in the new-value
 * slot.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.bean.CustomFieldValue2;
import com.soldara.raven.event.RavenFieldDeleteEvent;
import com.soldara.raven.event.RavenFieldDisableEvent;
import com.soldara.raven.event.RavenFieldEnableEvent;
import com.soldara.raven.history.ChangeItemBeanBuilder;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.service.FieldTypeHelper;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@RavenComponent
public class RavenFieldConfigEventHandler implements DisposableBean, InitializingBean {
    private final EventPublisher eventPublisher;
    private final IssueManager issueManager;
    private final FieldTypeHelper fieldTypeHelper;
    private final RavenChangeHistoryManager ravenChangeHistoryManager;

    /**
     * MessageFormat patterns. In the first three, {0} receives the joined step list. VALUE_PATTERN
     * renders one step, and FIELD_PATTERN combines the field name with one of the action words
     * below.
     */
    private static final String DELETED_PATTERN = "Value(s) deleted {0}";
    private static final String DISABLED_PATTERN = "Value(s) concealed {0}";
    private static final String ENABLED_PATTERN = "Value(s) unconcealed {0}";
    private static final String VALUE_PATTERN = "Step {0}: {1}";
    private static final String FIELD_PATTERN = "Field {0} {1}";
    private static final String ENABLED_ACTION = "enabled";
    private static final String DISABLED_ACTION = "disabled";
    private static final String DELETED_ACTION = "deleted";

    public RavenFieldConfigEventHandler(EventPublisher eventPublisher,
                                        IssueManager issueManager,
                                        FieldTypeHelper fieldTypeHelper,
                                        RavenChangeHistoryManager ravenChangeHistoryManager) {
        this.eventPublisher = eventPublisher;
        this.issueManager = issueManager;
        this.fieldTypeHelper = fieldTypeHelper;
        this.ravenChangeHistoryManager = ravenChangeHistoryManager;
    }

    @EventListener
    public void handleDeleteEvent(RavenFieldDeleteEvent event) {
        // Each event gets a fresh logger that carries that event's user and values, so the
        // component keeps nothing between events.
        new FieldDeleteChangeLogger(event.getUser(), event.getCustomFieldBean(), event.getValuesPerTest())
                .applyChanges();
    }

    @EventListener
    public void handleEnableEvent(RavenFieldEnableEvent event) {
        new FieldEnableChangeLogger(event.getUser(), event.getCustomFieldBean(), event.getValuesPerTest())
                .applyChanges();
    }

    @EventListener
    public void handleDisableEvent(RavenFieldDisableEvent event) {
        new FieldDisableChangeLogger(event.getUser(), event.getCustomFieldBean(), event.getValuesPerTest())
                .applyChanges();
    }

    /**
     * Builds the change-log text for one test. Each step becomes "Step <index>: <value>", the
     * steps are joined with ", ", and the result goes into the pattern. Steps 1 and 2 rendering as
     * a and b with DELETED_PATTERN give "Value(s) deleted Step 1: a, Step 2: b". An empty value
     * list gives "Value(s) deleted " with a trailing space. A numeric index is formatted with the
     * locale's number format, so 1000 may appear as 1,000.
     */
    private String genericChangeLogValue(CustomFieldValue2 value, String pattern) {
        String valuesText =
                value.getValues()
                        .stream()
                        .map(step -> MessageFormat.format(VALUE_PATTERN,
                                step.getStep().getIndex(),
                                valueToChangeLog(step.getValue())))
                        .collect(Collectors.joining(", "));

        return MessageFormat.format(pattern, valuesText);
    }

    private String valueToChangeLog(CustomFieldValueBean bean) {
        // The value's field type decides how the value is rendered, and FieldTypeHelper is passed
        // along for that conversion.
        return bean.getCustomField().getType().toChangeLogString(fieldTypeHelper, bean);
    }

    /**
     * Unregistering stops the publisher from delivering events to a bean that Spring is disposing.
     */
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    /**
     * Registration waits until Spring has finished setting properties, so the listener methods run
     * only after all four dependencies are set.
     */
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * A non-static inner class, so subclasses can use the enclosing component's IssueManager,
     * history manager and text helpers. Subclasses supply only the change item's shape and the
     * text pattern.
     */
    private abstract class AbstractFieldChangeLogger {
        final protected ApplicationUser user;
        final protected CustomFieldBean customFieldBean;

        /**
         * Keys are issue ids; each value holds the affected step values for that test.
         */
        final protected Map<Long, CustomFieldValue2> valuesPerTest;

        AbstractFieldChangeLogger(ApplicationUser user, CustomFieldBean bean,
                                  Map<Long, CustomFieldValue2> perTest) {
            this.user = user;
            this.customFieldBean = bean;
            this.valuesPerTest = perTest;
        }

        abstract ChangeItemBean buildChangeItem(final String text);

        void applyChanges() {
            // Map iteration order sets the order in which issues get their history entries, and
            // each issue is written separately.
            valuesPerTest.forEach(this::applyToIssue);
        }

        private void applyToIssue(long key, CustomFieldValue2 field) {
            // Ids that no longer resolve to an issue are skipped silently instead of failing the
            // rest of the map.
            Optional.ofNullable(issueManager.getIssueObject(key))
                    .ifPresent(issue -> recordChange(issue, field));
        }

        private void recordChange(Issue issue, CustomFieldValue2 field) {
            ChangeItemBean bean = buildChangeItem(changeLogValue(field));

            // One history entry per issue, attributed to the event's user, holding a single change
            // item.
            ravenChangeHistoryManager.addChangeHistory(user, issue, ImmutableList.of(bean));
        }

        /**
         * Chooses the pattern that wraps the joined step text.
         */
        abstract String changeLogValue(CustomFieldValue2 customField2);
    }

    private class FieldDeleteChangeLogger extends AbstractFieldChangeLogger {
        FieldDeleteChangeLogger(ApplicationUser user, CustomFieldBean customFieldBean, Map<Long, CustomFieldValue2> valuePerTest) {
            super(user, customFieldBean, valuePerTest);
        }

        @Override
        ChangeItemBean buildChangeItem(String text) {
            // For a field named Notes, the field text reads "Field Notes deleted". The step text
            // goes in the old-value slot next to it.
            final String field = MessageFormat.format(FIELD_PATTERN, customFieldBean.getName(), DELETED_ACTION);

            // All three loggers record under the manual test steps field key, not under the
            // changed field's own name.
            return new ChangeItemBeanBuilder()
                    .withField(CustomFieldKey.MANUAL_TEST_STEPS.getName())
                    .withOldValue(field, text)
                    .build();
        }

        @Override
        String changeLogValue(CustomFieldValue2 field) {
            return RavenFieldConfigEventHandler.this.genericChangeLogValue(field, DELETED_PATTERN);
        }
    }

    private class FieldEnableChangeLogger extends AbstractFieldChangeLogger {
        FieldEnableChangeLogger(ApplicationUser user, CustomFieldBean customFieldBean, Map<Long, CustomFieldValue2> valuePerTest) {
            super(user, customFieldBean, valuePerTest);
        }

        @Override
        ChangeItemBean buildChangeItem(String text) {
            final String field = MessageFormat.format(FIELD_PATTERN, customFieldBean.getName(), ENABLED_ACTION);

            // Enabled values go into the new-value slot, the opposite of delete and disable.
            return new ChangeItemBeanBuilder()
                    .withField(CustomFieldKey.MANUAL_TEST_STEPS.getName())
                    .withNewValue(field, text)
                    .build();
        }

        @Override
        String changeLogValue(CustomFieldValue2 field) {
            return RavenFieldConfigEventHandler.this.genericChangeLogValue(field, ENABLED_PATTERN);
        }
    }

    private class FieldDisableChangeLogger extends AbstractFieldChangeLogger {
        FieldDisableChangeLogger(ApplicationUser user, CustomFieldBean customFieldBean, Map<Long, CustomFieldValue2> valuePerTest) {
            super(user, customFieldBean, valuePerTest);
        }

        @Override
        ChangeItemBean buildChangeItem(String text) {
            final String field = MessageFormat.format(FIELD_PATTERN, customFieldBean.getName(), DISABLED_ACTION);

            // Disable records the same way as delete, in the old-value slot, and differs only in
            // its action word and pattern.
            return new ChangeItemBeanBuilder()
                    .withField(CustomFieldKey.MANUAL_TEST_STEPS.getName())
                    .withOldValue(field, text)
                    .build();
        }

        @Override
        String changeLogValue(CustomFieldValue2 field) {
            return RavenFieldConfigEventHandler.this.genericChangeLogValue(field, DISABLED_PATTERN);
        }
    }
}
