package com.soldara.raven.service.impl;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.soldara.raven.service.NumberValueFormatter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts numbers between the stored form (a plain BigDecimal string) and the form written in the
 * current user's locale.
 */
public class NumberValueFormatterImpl implements NumberValueFormatter {

    private final JiraAuthenticationContext authenticationContext;

    public NumberValueFormatterImpl(final JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /**
     * The user's locale, or the JVM default when there is none.
     */
    private Locale locale() {
        final Locale locale = authenticationContext.getLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    @Override
    public Optional<String> formatNumber(final String value) {
        // Localized text to stored form; in a German locale "1.234,5" gives "1234.5".
        return parseLocalized(value).map(BigDecimal::toPlainString);
    }

    @Override
    public Optional<String> formatValue(final String value) {
        return parseStored(value).map(number -> {
            final NumberFormat format = NumberFormat.getNumberInstance(locale());
            // As many fraction digits as the stored value has, so none are rounded away; "1234.50"
            // shows as "1,234.5" in English. A negative scale, as for "1E+3", gives 0.
            format.setMaximumFractionDigits(Math.max(number.scale(), 0));
            return format.format(number);
        });
    }

    @Override
    public Optional<String> normalizeValue(final String value) {
        final Optional<BigDecimal> stored = parseStored(value);
        // The stored form wins. In a German locale "1.500" stays 1.500 rather than becoming 1500;
        // only text that is not a plain number is read as localized.
        return (stored.isPresent() ? stored : parseLocalized(value)).map(BigDecimal::toPlainString);
    }

    private static Optional<BigDecimal> parseStored(final String value) {
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new BigDecimal(value.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private Optional<BigDecimal> parseLocalized(final String value) {
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }
        final NumberFormat format = NumberFormat.getNumberInstance(locale());
        // Parses to BigDecimal so the value is not rounded through a double.
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        final String text = value.trim();
        final ParsePosition position = new ParsePosition(0);
        final Number number = format.parse(text, position);
        // The whole text must be consumed: "12abc" is rejected instead of read as 12.
        if (number == null || position.getIndex() != text.length()) {
            return Optional.empty();
        }
        return Optional.of(number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString()));
    }
}
