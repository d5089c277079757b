// Stand-in for the Jira host: text form of number custom field values.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;

/**
 * Writes a number in plain digits without trailing zeros (no value: empty text) and reads it back; a text that is
 * no number fails validation.
 */
public class InMemoryDoubleConverter implements DoubleConverter {

    @Override
    public String getString(Double value) {
        return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public Double getDouble(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new FieldValidationException("'" + value + "' is not a number");
        }
    }
}
