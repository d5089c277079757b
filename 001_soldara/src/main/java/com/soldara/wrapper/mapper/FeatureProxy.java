/*
 * Enumerates fourteen named option constants that carry no fields or methods, so any effect they
 * have comes from the code that reads them.
 */
package com.soldara.wrapper.mapper;

public enum FeatureProxy {
    AUTO_CLOSE_SOURCE,
    ALLOW_COMMENTS,
    ALLOW_YAML_COMMENTS,
    ALLOW_UNQUOTED_FIELD_NAMES,
    ALLOW_SINGLE_QUOTES,
    ALLOW_UNQUOTED_CONTROL_CHARS,
    ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER,
    ALLOW_NUMERIC_LEADING_ZEROS,
    ALLOW_NON_NUMERIC_NUMBERS,
    ALLOW_MISSING_VALUES,
    ALLOW_TRAILING_COMMA,
    STRICT_DUPLICATE_DETECTION,
    IGNORE_UNDEFINED,
    INCLUDE_SOURCE_IN_LOCATION
}
