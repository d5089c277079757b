package com.soldara.raven.zephyrimport.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes custom field names comparable: case, surrounding and repeated white space do not count.
 */
public final class FieldNameNormalizer {

    private FieldNameNormalizer() {
    }

    public static String normalize(String name) {
        // Null becomes empty text. The ROOT locale keeps the case folding the same on every
        // server, so " Test   Name " gives "test name".
        return StringUtils.normalizeSpace(StringUtils.defaultString(name)).toLowerCase(Locale.ROOT);
    }
}
