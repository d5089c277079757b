/*
 * Holds regular-expression source strings for template macros: loop headers `#{for ...}` and
 * aggregator headers `&{for ...}`, field mappings `${...}`, script blocks `%{...}`, external links
 * `!{...}`, and the qrcode, set, prop, break and continue forms, plus spreadsheet cell pointers.
 * The composite patterns are built once in the static initializer from the private qrcode and link
 * fragments. Values are plain strings, not compiled Pattern objects.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

public class XporterMacroPatternConstants {

    public static final String FOR_ENTRIES_PATTERN = "\\&\\{for entries";
    public static final String FOR_AGGREGATOR_PATTERN = "\\&\\{for ";

    public static final String FOR_PATTERN = "\\#\\{for";
    public static final String FOR_PATTERN_CLAUSE = "\\#\\{for .+\\}";
    public static final String FOR_AGGREGATOR_CLAUSE = "\\&\\{for .+\\}";

    public static final String PALCE_HOLDER_JAVASCRIPT_START_PATTERN = "%{";
    public static final String FIELD_PATTERN = "\\$\\{(.*?)\\}";
    public static final String INNER_FIELD_PATTERN = "(\\$\\{([^\\{\\}]+)\\})";

    public static final String BASIC_MAPPINGS = "\\$\\{|\\%\\{|\\!\\{|\\#\\{break\\}|\\#\\{continue\\}";
    public static final String PROCESSMENT_MACROS;
    public static final String PROCESSMENT_MACROS_AUX;
    public static final String PROCESSMENT_MACROS_BASIC_MAPPING;
    public static final String PROP_MACRO_CONST;
    public static final String SET_MACRO_CONST;
    public static final String MAPPING_XLSX_CELL_POINTER;
    public static final String SIMPLE_XLSX_CELL_POINTER;

    /**
     * Spliced inside `[...]` character classes, so a qrcode argument may open or close with a
     * straight, left or right curly quote, and the opening and closing quotes need not match.
     */
    private static final String SIMPLE_QUOTE = "\\u2018'\\u2019";
    private static final String DOUBLE_QUOTE = "\\u201C\"\\u201D";
    /**
     * Group 1 is the content between the quotes, e.g. `${qrcode("abc")}` gives `abc`.
     */
    private static final String MAPPING_QR_CODE_CONTENT = "\\$\\{qrcode\\(\\s*[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "](.*)[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "]\\)}";
    /**
     * Adds a digit-only group 2 after a comma, e.g. `${qrcode("abc",200)}` gives `abc` and `200`.
     */
    private static final String MAPPING_QR_CODE_CONTENT_WIDTH = "\\$\\{qrcode\\(\\s*[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "](.*)[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "],(\\d+)\\)}";
    /**
     * Group 2 is a letters-only type word, which the digit-only width variant cannot match.
     */
    private static final String MAPPING_QR_CODE_CONTENT_TYPE = "\\$\\{qrcode\\(\\s*[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "](.*)[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "],([a-zA-Z]+)\\)}";
    /**
     * Width must come before type: `${qrcode("abc",200,png)}` gives groups `abc`, `200` and `png`.
     */
    private static final String MAPPING_QR_CODE_CONTENT_WIDTH_TYPE = "\\$\\{qrcode\\(\\s*[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "](.*)[" + SIMPLE_QUOTE + DOUBLE_QUOTE + "],(\\d+),([a-zA-Z]+)\\)}";
    /**
     * Group 1 is the link text, which cannot contain whitespace, so `!{a b}` does not match.
     */
    private static final String MAPPING_EXTERNAL_URL = "\\!\\{([^\\s\\r\\n\\t]*)}";

    static {
        // Alternatives are tried left to right at each position, so set, qrcode and link forms win
        // over the generic `${(.*?)}` branch. The name-with-colon branch uses greedy `.*` so its
        // match can run on to a nested `${...}` and its closing brace.
        PROCESSMENT_MACROS = "((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|" + MAPPING_QR_CODE_CONTENT + "|" + MAPPING_QR_CODE_CONTENT_WIDTH + "|" + MAPPING_QR_CODE_CONTENT_TYPE + "|" + MAPPING_QR_CODE_CONTENT_WIDTH_TYPE + "|" + MAPPING_EXTERNAL_URL + "|" +
                "(\\%\\{(.*)\\})|" + "(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|" + "(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\$\\{.*\\}\\})|" + "(\\$\\{(.*?)\\})|" + "\\%\\{((?>[^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*))+\\})|" + "\\#\\{break\\}|\\#\\{continue\\}";

        // Greedy: in `${a} and ${b}`, it matches the whole text and group 2 is `a} and ${b`.
        PROCESSMENT_MACROS_AUX = "(\\$\\{(.*)\\})";

        // Same alternation as PROCESSMENT_MACROS, except the name-with-colon branch is lazy and
        // stops at the first `}` without needing a nested field.
        PROCESSMENT_MACROS_BASIC_MAPPING = "((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|" + MAPPING_QR_CODE_CONTENT + "|" + MAPPING_QR_CODE_CONTENT_WIDTH + "|" + MAPPING_QR_CODE_CONTENT_TYPE + "|" + MAPPING_QR_CODE_CONTENT_WIDTH_TYPE + "|" +
                MAPPING_EXTERNAL_URL + "|" + "(\\%\\{(.*)\\})|" + "(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|" + "(\\$\\{\\s*\\w+\\s*(\\(.*?\\))?\\s*:(.*?)\\})|" + "(\\$\\{(.*?)\\})|" + "\\%\\{((?>[^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*))+\\})|" + "\\#\\{break\\}" +
                "|\\#\\{continue\\}";

        // Group 1 is the first argument and group 2 the second; neither may contain a comma or a
        // brace.
        PROP_MACRO_CONST = "\\$\\{prop\\(([a-zA-Z0-9\\-\\.]*),([a-zA-Z0-9\\-\\.\\s\\:\\\\]*)\\)\\}";

        // The lazy value stops at the first `)}`, or at the first `)})}` where that occurs
        // earlier, so `${set(x,${y})}` matches as a whole.
        SET_MACRO_CONST = "\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\})";

        // Leading and trailing `.*` make this a whole-string test for text containing a quoted
        // cell reference such as `"&AB12&"` (one or two letters, up to seven digits).
        MAPPING_XLSX_CELL_POINTER = ".*\"&\\b[A-Z]{1,2}\\d{1,7}&\".*";

        // Has no surrounding `.*`, so it finds just the pointer itself, and it allows up to three
        // column letters, e.g. `"&ABC7&"`.
        SIMPLE_XLSX_CELL_POINTER = "\"&\\b[A-Z]{1,3}\\d{1,7}&\"";
    }

}
