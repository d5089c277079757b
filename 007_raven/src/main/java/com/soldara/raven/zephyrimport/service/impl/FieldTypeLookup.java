package com.soldara.raven.zephyrimport.service.impl;

import com.soldara.raven.model.customfields.CustomFieldType2;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The Raven field type a Zephyr custom field type is imported as. Zephyr's single choice types
 * keep their values as selected options, like radio buttons.
 */
final class FieldTypeLookup {

    private FieldTypeLookup() {
    }

    static Optional<CustomFieldType2> fromName(String zephyrType) {
        // A null type reads as empty, and matching ignores case and surrounding spaces, so "
        // date_time " maps to DATE_TIME. Locale.ROOT keeps upper-casing the same under every
        // default locale.
        switch (StringUtils.defaultString(zephyrType).trim().toUpperCase(Locale.ROOT)) {
            case "TEXT":
                return Optional.of(CustomFieldType2.SINGLE_LINE_TEXT);
            case "LARGE_TEXT":
                return Optional.of(CustomFieldType2.MULTI_LINE_TEXT);
            case "NUMBER":
                return Optional.of(CustomFieldType2.NUMBER);
            case "DATE":
                return Optional.of(CustomFieldType2.DATE);
            case "DATE_TIME":
                return Optional.of(CustomFieldType2.DATE_TIME);
            case "SINGLE_SELECT":
            case "RADIO_BUTTON":
                return Optional.of(CustomFieldType2.RADIO_BUTTONS);
            case "MULTI_SELECT":
            case "CHECKBOX":
                return Optional.of(CustomFieldType2.MULTI_SELECT_LIST);
            // Unknown or blank types give empty rather than a default type.
            default:
                return Optional.empty();
        }
    }
}
