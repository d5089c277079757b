package com.soldara.raven.activity.helper;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.model.TestRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the changes of a test run's custom field values to the run's activity: one item per field, with the
 * value before and after, as the logged-in user. Nothing is written when no field changed.
 */
@RavenComponent
public class TestRunCustomFieldActivityLogger
{
    private final TestRunActivityManager activityManager;

    public TestRunCustomFieldActivityLogger(final TestRunActivityManager activityManager)
    {
        this.activityManager = activityManager;
    }

    /**
     * The fields that the run got since its custom fields were last synced, without a value yet.
     */
    public void logAddedFields(TestRun testRun, Collection<CustomFieldBean> fields)
    {
        // Every field gives an item even though its old and new values are both null, so a
        // non-empty collection always writes an entry.
        List<TestRunActivityItemBean> items = fields.stream()
                .map(field -> new TestRunActivityItemBean(field.getName(), null, null))
                .collect(Collectors.toList());
        log(testRun, items);
    }

    /**
     * A field whose values went from the previous list to the current one (option values that were removed).
     */
    public void logValueChange(TestRun testRun, String fieldName, List<String> previous, List<String> current)
    {
        // The lists are compared after joining, so order counts: [a, b] against [b, a] gives "a,
        // b" and "b, a", which is logged as a change.
        String oldValue = String.join(", ", previous);
        String newValue = String.join(", ", current);
        if (!StringUtils.equals(oldValue, newValue))
        {
            log(testRun, singleItem(fieldName, oldValue, newValue));
        }
    }

    /**
     * The fields a run starts with after a reset: each configured field, without a value yet.
     */
    public void logInitialValues(TestRun testRun, List<CustomFieldBean> fields)
    {
        logAddedFields(testRun, fields);
    }

    /**
     * One field changed from the previous value (null when it had none) to the current one.
     */
    public void logChange(TestRun testRun, CustomFieldValueBean previous, CustomFieldValueBean current)
    {
        // Previous may be null. Current must not be, because the item's field name is read from
        // it.
        String oldValue = toActivityValue(previous);
        String newValue = toActivityValue(current);
        if (!StringUtils.equals(oldValue, newValue))
        {
            log(testRun, singleItem(current.getCustomField().getName(), oldValue, newValue));
        }
    }

    /**
     * The fields saved on the run, each with its new value.
     */
    public void logFieldsUpdated(TestRun testRun, Collection<CustomFieldValueBean> values)
    {
        // No old value is given, so every saved field is logged, changed or not.
        List<TestRunActivityItemBean> items = values.stream()
                .map(value -> new TestRunActivityItemBean(value.getCustomField().getName(), null, toActivityValue(value)))
                .collect(Collectors.toList());
        log(testRun, items);
    }

    private void log(TestRun testRun, List<TestRunActivityItemBean> items)
    {
        // An empty list writes no entry at all, rather than an entry without items.
        if (!items.isEmpty())
        {
            activityManager.addActivity(testRun, TestRunActivityType.UPDATE_CUSTOM_FIELD, null, items);
        }
    }

    private static List<TestRunActivityItemBean> singleItem(String field, String oldValue, String newValue)
    {
        List<TestRunActivityItemBean> items = new ArrayList<>();
        items.add(new TestRunActivityItemBean(field, oldValue, newValue));
        return items;
    }

    /**
     * The text of a value as the activity shows it: the selected options joined, the raw text of a wiki field,
     * the plain value otherwise; null for no value.
     */
    static String toActivityValue(CustomFieldValueBean value)
    {
        // Absent and empty both become null, so going from no value to an empty one is not logged.
        if (value == null || value.fieldValueIsEmpty())
        {
            return null;
        }
        if (value instanceof OptionsValueBean)
        {
            return ((OptionsValueBean) value).toChangeLogValue();
        }
        if (value instanceof NativeCustomFieldValueBean)
        {
            // The raw wiki text is stored, not the rendered form. A wiki bean that is missing
            // gives null.
            WikiFieldBean wikiField = ((NativeCustomFieldValueBean) value).getValue();
            return wikiField == null ? null : wikiField.getRaw();
        }
        // Other value types are stored via String.valueOf.
        Object raw = value.getValue();
        return raw == null ? null : String.valueOf(raw);
    }
}
