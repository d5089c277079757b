package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Converts number field values between the user's locale and the stored form (plain, with a dot).
 */
@RavenComponent
public interface NumberValueFormatter {
    /**
     * A value written in the user's locale, in the stored form; empty when it is not a number.
     */
    Optional<String> formatNumber(String value);

    /**
     * A stored value, written in the user's locale; empty when it is not a number.
     */
    Optional<String> formatValue(String value);

    /**
     * A value in the stored form or the user's locale, in the stored form; empty when it is neither.
     */
    Optional<String> normalizeValue(String value);
}
