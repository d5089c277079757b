package com.soldara.raven.zephyrimport.bean;

import com.soldara.raven.zephyrimport.model.ZephyrExecutionCF;
import com.soldara.raven.zephyrimport.model.ZephyrTestStepCF;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The value of a Zephyr custom field on a test step or an execution, in all of Zephyr's columns.
 * Selected options are kept by Zephyr as a comma separated list of option ids.
 */
public class FieldValueSource {
    private final int customFieldId;
    private final String stringValue;
    private final String largeTextValue;
    private final Double numberValue;
    private final Date dateValue;
    private final Set<Integer> selectedOptionIds;

    public FieldValueSource(int customFieldId, String stringValue, String largeTextValue, Double numberValue, Date dateValue,
                            String selectedOptions) {
        this.customFieldId = customFieldId;
        this.stringValue = stringValue;
        this.largeTextValue = largeTextValue;
        this.numberValue = numberValue;
        this.dateValue = dateValue;
        // Parsed once here; the raw text is not kept.
        this.selectedOptionIds = parseOptionIds(selectedOptions);
    }

    public static FieldValueSource of(ZephyrTestStepCF value) {
        return new FieldValueSource(value.getCustomFieldId(), value.getStringValue(), value.getLargeValue(), value.getNumberValue(),
                value.getDateValue(), value.getSelectedOptions());
    }

    public static FieldValueSource of(ZephyrExecutionCF value) {
        return new FieldValueSource(value.getCustomFieldId(), value.getStringValue(), value.getLargeValue(), value.getNumberValue(),
                value.getDateValue(), value.getSelectedOptions());
    }

    public int getCustomFieldId() {
        return customFieldId;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getLargeTextValue() {
        return largeTextValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public Set<Integer> getSelectedOptionIds() {
        return selectedOptionIds;
    }

    /**
     * Blank or null text gives an empty set. Entries are trimmed and those not all digits dropped,
     * so "3, 7,x,-1,7" gives {3, 7}; an all-digit entry beyond int range throws
     * NumberFormatException.
     */
    private static Set<Integer> parseOptionIds(String selectedOptions) {
        if (StringUtils.isBlank(selectedOptions)) {
            return Collections.emptySet();
        }
        return Arrays.stream(StringUtils.split(selectedOptions, ','))
                .map(StringUtils::trim)
                .filter(StringUtils::isNumeric)
                .map(Integer::valueOf)
                .collect(Collectors.toSet());
    }
}
