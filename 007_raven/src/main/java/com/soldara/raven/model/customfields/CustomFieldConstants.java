package com.soldara.raven.model.customfields;

import com.soldara.raven.service.NumberValueFormatter;

/**
 * How number values are written by the caller: in the logged-in user's locale (CSV and form
 * input) or already in the stored, native number format (REST and imports).
 */
public enum CustomFieldConstants {
    /**
     * Each mode carries its own message key for a number that fails to parse.
     */
    USER_LOCALE("xray.csvimport.step.fieldmappings.error.custom-field-number-is-invalid-locale", true),
    NATIVE_NUMBER("xray.csvimport.step.fieldmappings.error.custom-field-is-nan", false);

    private final String numberErrorKey;
    private final boolean localized;

    CustomFieldConstants(String numberErrorKey, boolean localized) {
        this.numberErrorKey = numberErrorKey;
        this.localized = localized;
    }

    /**
     * A localized value is turned into the stored format; a value the formatter can't read, and
     * any native value, is kept as given.
     */
    public String formatNumber(NumberValueFormatter formatter, String value) {
        // Native values return before the formatter is touched, so it is never called for
        // NATIVE_NUMBER.
        if (!localized) {
            return value;
        }
        return formatter.formatNumber(value).orElse(value);
    }

    public String getNumberErrorKey() {
        return numberErrorKey;
    }
}
