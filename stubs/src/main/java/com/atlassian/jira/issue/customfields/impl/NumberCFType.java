// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;

/**
 * A number field.
 */
public class NumberCFType extends AbstractSingleFieldType<Double> {

    protected final DoubleConverter doubleConverter;

    public NumberCFType(CustomFieldValuePersister customFieldValuePersister, DoubleConverter doubleConverter,
            GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.doubleConverter = doubleConverter;
    }

    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_DECIMAL;
    }

    protected Object getDbValueFromObject(Double customFieldObject) {
        return customFieldObject;
    }

    protected Double getObjectFromDbValue(Object databaseValue) throws FieldValidationException {
        return databaseValue instanceof Number ? ((Number) databaseValue).doubleValue() : getSingularObjectFromString(String.valueOf(databaseValue));
    }

    public String getStringFromSingularObject(Double singularObject) {
        return doubleConverter.getString(singularObject);
    }

    public Double getSingularObjectFromString(String string) throws FieldValidationException {
        return doubleConverter.getDouble(string);
    }
}
