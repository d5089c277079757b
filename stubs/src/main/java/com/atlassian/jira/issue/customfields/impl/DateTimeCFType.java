// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A date and time field: stored as a timestamp, written as ISO-8601 text; read as ISO-8601 or in the host's
 * date-time picker format for the logged-in user.
 */
public class DateTimeCFType extends AbstractSingleFieldType<Date> {

    public DateTimeCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
    }

    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_DATE;
    }

    protected Object getDbValueFromObject(Date customFieldObject) {
        return customFieldObject == null ? null : new Timestamp(customFieldObject.getTime());
    }

    protected Date getObjectFromDbValue(Object databaseValue) throws FieldValidationException {
        return databaseValue == null ? null : new Timestamp(((Date) databaseValue).getTime());
    }

    public String getStringFromSingularObject(Date singularObject) {
        return singularObject == null ? null : singularObject.toInstant().toString();
    }

    public Date getSingularObjectFromString(String string) throws FieldValidationException {
        if (string == null || string.isEmpty()) {
            return null;
        }
        try {
            return Timestamp.from(Instant.parse(string));
        } catch (DateTimeParseException e) {
            try {
                return new Timestamp(ComponentAccessor.getComponent(DateTimeFormatterFactory.class).formatter()
                        .forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER).parse(string).getTime());
            } catch (IllegalArgumentException notPicker) {
                throw new FieldValidationException("Not a date and time: " + string);
            }
        }
    }
}
