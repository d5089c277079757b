package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

/**
 * Text helpers for the mappings found in word templates.
 */
public final class MappingHelper {

    private static final String REGEX_CHARACTERS = "\\^$.|?*+()[]{}";

    private MappingHelper() {
    }

    /**
     * The mapping as a regular expression that matches it literally.
     */
    public static String escapeMapping(String mapping) {
        StringBuilder sb = new StringBuilder(mapping.length() + 16);
        for (char c : mapping.toCharArray()) {
            if (REGEX_CHARACTERS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The field name of a "${name}" mapping.
     */
    public static String getFieldName(String mapping) {
        String fieldName = mapping.trim();
        if (fieldName.startsWith("${")) {
            fieldName = fieldName.substring(2);
        }
        if (fieldName.endsWith("}")) {
            fieldName = fieldName.substring(0, fieldName.length() - 1);
        }
        return fieldName;
    }

    /**
     * Drops the control characters a document text can not hold; tabs and breaks stay.
     */
    public static String removeControlCharacters(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\x00-\\x08\\x0E-\\x1F\\x7F]", "");
    }

    /**
     * Drops paragraph breaks, new lines and line breaks.
     */
    public static String removeLineBreaks(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r", "").replace("\n", "").replace("\u000b", "");
    }
}
