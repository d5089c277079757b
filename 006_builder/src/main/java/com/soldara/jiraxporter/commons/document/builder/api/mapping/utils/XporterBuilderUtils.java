/*
 * Static helpers that resolve template placeholder text. `getFieldsOnText` finds each `${...}` by
 * brace depth, and `normalizeFieldList` turns function-wrapped placeholders into FunctionField
 * entries keyed by their field. `applyMappings` then replaces each field with a value from a plain
 * Map or from a MappingManager's merged mapping. `evaluate` cuts a `%{...}` condition at its
 * matching brace, straightens curly quotes, substitutes fields with JavaScript escaping and runs
 * the text through the container's JavaScript executor, where only the exact string "true" counts
 * as success. In the MappingManager path, `replaceIterations` can replace the manager's clause
 * issues while keys are resolved, so lookups made later in the same pass see the changed state.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class XporterBuilderUtils {

    public static final String DOUBLE_QUOTE = "\u201c'\"\u201d";

    public static final String SPECIAL_CHARS = "]([^";

    /**
     * One capture group matching any run of characters other than $, {, } and |, the same
     * field-name class the function regexes below use.
     */
    public static final String MAPPING_WORD_SIMPLE = "([^\\$\\{\\}\\|]*)";

    /**
     * Groups: 1 is the function name, 2 is the whole pair of quoted arguments with their quotes
     * and comma, 3 and 4 are the two inner values, and 5 is the field name. Each quote may be
     * straight or curly.
     */
    public static final String MAPPING_FIELD_NUMBER_LOCALE_FORMAT = "\\$\\{(numberformat)\\(([\u201c\'\"\u201d]([^\u201c\'\"\u201d]*)[\u201c\'\"\u201d]\\s*,\\s*[\u201c\'\"\u201d]([^\u201c\'\"\u201d]*)[\u201c\'\"\u201d])\\)\\:(([^\\$\\{\\}\\|]*))}";

    /**
     * Groups: 1 is the function name, 2 is the single argument without its quotes, and 3 is the
     * field name.
     */
    public static final String MAPPING_FIELD_NUMBER_FORMAT = "\\$\\{(numberformat)\\([\u201c\'\"\u201d]([^\u201c\'\"\u201d]*)[\u201c\'\"\u201d]\\)\\:(([^\\$\\{\\}\\|]*))}";

    public static final String ISO_8601_COMP_FORMAT = "EEEE, MMMM d, yyyy h:mm:ss a z";

    public static final String DATE_TIME_FIELD_FORMAT = "dd-MM-yyyy HH:mm:ss";

    public static final String DATE_FIELD_FORMAT = "dd-MM-yyyy";

    public static final String JEDITOR_SERVLET_PREFIX = "servlet/jeditor";

    private static final Logger LOGGER = LoggerFactory.getLogger(XporterBuilderUtils.class);

    /**
     * Used by getNow; the calendar's millisecond value is epoch time, so the zone does not change
     * the returned number.
     */
    private static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Minimum placeholder length: a two-character prefix plus the closing brace, as in "${}".
     */
    private static final int START_POSITION = 3;

    /**
     * Compared by exact equality, so results such as "TRUE" or " true" count as false.
     */
    private static final String TRUEEVAL = "true";

    private XporterBuilderUtils() {
        // Nothing to do because its only have static methods.
    }

    @SuppressWarnings("unchecked")
    public static boolean evaluate(String filter, Object fields, ComponentContainer componentContainer) {
        // First we have to know if the fields are a Map or a MappingManager
        // Based on that control we will execute to methods (same purpose but different input

        if (!(fields instanceof Map) && !(fields instanceof MappingManager)) {
            // This type check runs before the "%{" check, so a wrong fields type throws even for a
            // filter that would return false.
            throw new IllegalArgumentException("Illegal Argument found. fields should be a Map<Sting, Object> " +
                    "or a MappingManager.");
        }
        boolean result = false;
        String fil = filter;
        // Filters without the "%{" prefix are false and are never evaluated.
        if (!fil.startsWith("%{")) {
            return false;
        }
        // Quotes are straightened before the brace scan so that the script receives straight
        // quotes.
        fil = correctQuotes(fil);

        int depth = 0;
        // Cuts the filter just before the brace that closes the opening "%{". For "%{a == {b}} x"
        // the depth goes 1, 2, 1, 0, leaving "%{a == {b}". Unbalanced text is left whole.
        for (int i = 0; i < fil.length(); i++) {
            if (fil.charAt(i) == '{') {
                depth++;
            } else if (fil.charAt(i) == '}') {
                if (--depth == 0) {
                    fil = fil.substring(0, i);
                    break;
                }
            }
        }

        // check if there is any macro in the filter
        Matcher fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(filter);

        // The count only shows whether any macro exists. The matcher is built again below because
        // counting has consumed it.
        int count = 0;
        while (fieldsMatcher.find()) count++;

        if (count > 0) {
            MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
            fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(filter);

            if (fieldsMatcher.find()) {
                try {
                    // Only the first macro match is resolved, and its result is compared as a
                    // string with "true".
                    result = TRUEEVAL.equals(mappingProcessorLookup.lookup(
                            fieldsMatcher.group(), (MappingManager) fields, componentContainer).resolve().toString());
                } catch (InvalidFilterException e) {
                    // An invalid filter is logged and the result stays false.
                    LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                }
                return result;
            }
        }

        // Values are JavaScript-escaped so that quotes or backslashes in a field cannot break the
        // script, for example O'Neil becomes O\'Neil.
        fil = (fields instanceof Map) ? XporterBuilderUtils.applyMappings(fil, (Map<String, Object>) fields, true)
                : XporterBuilderUtils.applyMappings(fil, (MappingManager) fields, true);
        LOGGER.debug("Evaluating the condition: {}", fil);
        // skip the leading "%{"
        String evaluationResult = componentContainer.getJavaScriptExecutorService().executeJavascript(fil.substring(2));

        LOGGER.debug("Evaluation result: {}", evaluationResult);

        return TRUEEVAL.equals(evaluationResult);
    }

    /**
     * Same trim, substitute and run steps as the Object overload, but with no macro lookup and no
     * type check. A caller whose argument is statically typed MappingManager binds here and skips
     * the macro path.
     */
    public static boolean evaluate(String filter, MappingManager mappingManager, ComponentContainer componentContainer) {
        String fil = filter;
        if (!fil.startsWith("%{")) {
            return false;
        }
        fil = correctQuotes(fil);

        int depth = 0;
        for (int i = 0; i < fil.length(); i++) {
            if (fil.charAt(i) == '{') {
                depth++;
            } else if (fil.charAt(i) == '}') {
                if (--depth == 0) {
                    fil = fil.substring(0, i);
                    break;
                }
            }
        }

        fil = XporterBuilderUtils.applyMappings(fil, mappingManager, true);
        LOGGER.debug("Evaluating the condition: {}", fil);
        // skip the leading "%{"
        String evaluationResult = componentContainer.getJavaScriptExecutorService().executeJavascript(fil.substring(2));

        LOGGER.debug("Evaluation result: {}", evaluationResult);

        return TRUEEVAL.equals(evaluationResult);
    }

    public static String getAttributeValue(String attributeName, String text) {
        return getAttributeValue(attributeName, text, false);
    }

    /**
     * Finds the first occurrence of the name and requires '=' right after it. For name "mode" in
     * "${for issues|mode=vertical}", the value starts after "mode=" and findEnd returns
     * "vertical". A missing name or a missing '=' gives "".
     */
    public static String getAttributeValue(String attributeName, String text, boolean ignoreSeparators) {
        String value;
        if (text.contains(attributeName)) {
            int valueBeginIndex = text.indexOf(attributeName) + attributeName.length() + 1;
            if (text.charAt(valueBeginIndex - 1) == '=') {
                String aux = text.substring(valueBeginIndex);
                value = findEnd(aux, ignoreSeparators);
            } else {
                value = "";
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * 14 is the length of "[variableName=" and 59 is the code of ';'. For "[variableName=sub;2]"
     * this returns "sub".
     */
    private static String getIteratorVariable(String text) {
        LOGGER.debug("Start getIteratorVariable.");
        String variable;
        int startIndex = text.indexOf("[variableName=");
        int endIndex = text.indexOf(59);
        variable = text.substring(startIndex + 14, endIndex);
        LOGGER.debug("End getIteratorVariable.");
        return variable;
    }

    /**
     * 59 is ';' and 93 is ']', so "[variableName=sub;2]" gives "2".
     */
    private static String getIteratorIndex(String text) {
        LOGGER.debug("Start getIteratorIndex.");
        String index;
        int startIndex = text.indexOf(59);
        int endIndex = text.indexOf(93);
        index = text.substring(startIndex + 1, endIndex);
        LOGGER.debug("End getIteratorIndex.");
        return index;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String replaceIterations(String text, MappingManager mappingManager) {
        String result = text;
        if (result.contains("[variableName=")) {
            Pattern pattern = Pattern.compile("\\[variableName=\\w*;\\d*\\]");
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                String group = matcher.group(0);
                String variable = getIteratorVariable(group);
                String indexString = getIteratorIndex(group);
                // The matcher keeps scanning the original string while result is rewritten;
                // replace swaps every literal copy of the matched text.
                result = result.replace(group, '[' + indexString + ']');
                if (null != mappingManager.getClauseIssues().get(variable)) {
                    // The raw cast assumes the stored entry is itself a map of clause issues.
                    mappingManager.setClauseIssues((Map) mappingManager.getClauseIssues().get(variable));
                }
            }
        }
        return result;
    }

    /**
     * Returns the text before the first '}' that closes no inner '{', or before the first
     * top-level '|' unless separators are ignored. For "a{b}c}d" it returns "a{b}c"; for "x|y}" it
     * returns "x", or "x|y" with ignoreSeparators. Without a terminator it returns "".
     */
    private static String findEnd(String aux, boolean ignoreSeparators) {
        int position = 0;
        for (int i = 0; i < aux.length(); i++) {
            char c = aux.charAt(i);
            if (c == '{') {
                position++;
            } else {
                if (c == '}') {
                    if (position <= 0) {
                        return aux.substring(0, i);
                    } else {
                        position--;
                    }
                } else {
                    if (!ignoreSeparators && position <= 0 && c == '|') {
                        return aux.substring(0, i);
                    }
                }
            }
        }
        return "";
    }

    public static String applyMappings(String text, Map<String, Object> fields) {
        return applyMappings(text, fields, false);
    }

    /**
     * Placeholders are collected in order, reduced to unique field keys by normalizeFieldList and
     * looked up in the map. A key with a null or missing value leaves its placeholder untouched.
     */
    private static String applyMappings(String text, Map<String, Object> fields, boolean escapeValues) {
        ArrayList<String> fieldsOnText = getFieldsOnText(text);
        LinkedHashSet<String> fieldsOnTextExcludeFunctions = new LinkedHashSet<>();
        HashMap<String, ArrayList<FunctionField>> functionFieldsOnDocument = new HashMap<>();
        XporterBuilderUtils.normalizeFieldList(fieldsOnText, fieldsOnTextExcludeFunctions, functionFieldsOnDocument);

        String result = text;
        for (String key : fieldsOnTextExcludeFunctions) {

            String fieldKey = getFieldName(key);

            if (fields.get(fieldKey) != null) {
                if (escapeValues) {
                    // replace is literal, so no regex characters in the value need quoting on this
                    // path.
                    result = result.replace(key, StringEscapeUtils.escapeJavaScript(fields.get(fieldKey).toString()));
                } else {
                    try {
                        // replaceAll treats '$' and '\' in the value as group references. A value
                        // like "$5" throws, and the fallback below handles it.
                        result = result.replaceAll(Pattern.quote(key), fields.get(fieldKey).toString());
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                        LOGGER.debug("Illegal Argument", e);
                        result = Matcher.quoteReplacement(result).replaceAll(Pattern.quote(key),
                                Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fields.get(fieldKey).toString())));
                    }
                }

                // Also replaces the escape forms of the same field with the escaped value. For
                // value a'b, "${Summary|escape=true}" is normalized to the key "${Summary}", and
                // this pattern turns it into a\'b. quoteReplacement keeps $ and \ literal.
                result = result.replaceAll(
                        getFunctionPattern(fieldKey, "escape", null),
                        Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fields.get(fieldKey).toString())));
            }
        }
        return result;
    }

    public static String applyMappings(String text, MappingManager mappingManager) {
        return applyMappings(text, mappingManager, false);
    }

    /**
     * Same flow as the Map overload, except that each key first goes through replaceIterations and
     * the value comes from the merged mapping. The placeholder replaced in the text is still the
     * original key, while the escape pattern uses the rewritten key.
     */
    private static String applyMappings(String text, MappingManager mappingManager, boolean escapeValues) {

        ArrayList<String> fieldsOnText = getFieldsOnText(text);
        LinkedHashSet<String> fieldsOnTextExcludeFunctions = new LinkedHashSet<>();
        HashMap<String, ArrayList<FunctionField>> functionFieldsOnDocument = new HashMap<>();
        XporterBuilderUtils.normalizeFieldList(fieldsOnText, fieldsOnTextExcludeFunctions, functionFieldsOnDocument);

        String result = text;
        for (String key : fieldsOnTextExcludeFunctions) {
            String fieldKey = getFieldName(key);

            fieldKey = XporterBuilderUtils.replaceIterations(fieldKey, mappingManager);

            Object fieldValue = mappingManager.getMergedMapping().get(fieldKey);
            if (fieldValue != null) {
                if (escapeValues) {
                    result = result.replace(key, StringEscapeUtils.escapeJavaScript(fieldValue.toString()));
                } else {
                    try {
                        result = result.replaceAll(Pattern.quote(key), fieldValue.toString());
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                        // Logged at error level here, whereas the Map overload logs the same
                        // fallback at debug.
                        LOGGER.error("Illegal Argument", e);
                        result = Matcher.quoteReplacement(result).replaceAll(Pattern.quote(key),
                                Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fieldValue.toString())));
                    }
                }

                result = result.replaceAll(
                        getFunctionPattern(fieldKey, "escape", null),
                        Matcher.quoteReplacement(StringEscapeUtils.escapeJavaScript(fieldValue.toString())));
            }
        }
        return result;
    }

    /**
     * Lists each complete "${...}" in order of appearance, duplicates included. For "x ${a}
     * ${b{c}}" it returns "${a}" and "${b{c}}". Mappings nested inside an outer one are not listed
     * separately, because the scan jumps past the outer end. An unclosed "${" is skipped.
     */
    private static ArrayList<String> getFieldsOnText(String text) {
        ArrayList<String> fieldsOnText = new ArrayList<>();
        for (int index = 0; index < text.length(); index++) {
            if ((text.charAt(index) != '$') || (index + 1 >= text.length()) || (text.charAt(index + 1) != '{')) {
                continue;
            }
            int end = XporterBuilderUtils.getMappingEnd(text, index + 2);
            if (end <= -1) {
                continue;
            }
            String fieldName = text.substring(index, end);
            fieldsOnText.add(fieldName);
            // the loop increment moves to the first character after the mapping
            index = end - 1;
        }
        return fieldsOnText;
    }

    /**
     * Strips at most one leading "${" and one trailing "}": "${a}" becomes "a", and "a" stays "a".
     */
    public static String getFieldName(String mapping) {
        String fieldKey = mapping;
        if (fieldKey.startsWith("${")) {
            fieldKey = fieldKey.substring(2);
        }
        if (fieldKey.endsWith("}")) {
            fieldKey = fieldKey.substring(0, fieldKey.length() - 1);
        }
        return fieldKey;
    }

    /**
     * Maps curly single quotes to ' and curly double quotes to ".
     */
    public static String correctQuotes(String text) {
        String result = text.replaceAll("\u2018", "'");
        result = result.replaceAll("\u2019", "'");
        result = result.replaceAll("\u201d", "\"");
        result = result.replaceAll("\u201c", "\"");
        return result;
    }

    /**
     * Returns 32 hexadecimal characters, the random UUID without its dashes.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Returns the extension with its dot, so "report.docx" gives ".docx". The name must contain a
     * dot, otherwise substring(-1) throws.
     */
    public static String getTemplateExtension(String templateName) {
        int mid = templateName.lastIndexOf('.');
        return templateName.substring(mid);
    }

    /**
     * start points just past "${", so depth begins at 1 for that brace. Returns the index after
     * the matching '}' or -1: for "${a{b}}x" with start 2 the depth goes 2, 1, 0 and the result is
     * 7.
     */
    public static int getMappingEnd(String text, int start) {
        int forEnd = -1;
        int depth = 1;
        for (int index = start; forEnd == -1 && index < text.length(); index++) {
            if (text.charAt(index) == '{') {
                depth++;
            }
            if ((text.charAt(index) == '}') && (--depth == 0)) {
                forEnd = index + 1;
            }
        }
        return forEnd;
    }

    /**
     * Builds a regex matching "${key}", "${function:key}", "${function(...):key}" and
     * "${key|function=true}", allowing whitespace around the function parts. Both the prefix and
     * the suffix are optional, so the plain "${key}" matches too. With a parameter, the argument
     * must equal it literally. The key is quoted so that its regex characters match as text.
     */
    private static String getFunctionPattern(String key, String function, String parameter) {

        if (parameter == null) {
            return "\\$\\{((\\s)*" + function + "(\\s)*(\\(.*\\))?(\\s)*:)?" + Pattern.quote(key)
                    + "(\\|(\\s)*" + function + "(\\s)*=(\\s)*true(\\s)*)?\\}";
        } else {
            return "\\$\\{((\\s)*" + function + "(\\s)*\\(" + Pattern.quote(parameter) + "\\)(\\s)*:)?"
                    + Pattern.quote(key)
                    + "(\\|(\\s)*" + function + "(\\s)*=(\\s)*true(\\s)*)?\\}";
        }
    }

    public static long getNow() {
        GregorianCalendar now = new GregorianCalendar(TIMEZONE);
        return now.getTimeInMillis();
    }

    /**
     * Accepts five prefixes. The last-character check uses the trimmed length on the untrimmed
     * string, so "${a}  " passes while "${" fails the length check.
     */
    public static boolean isValidPlaceholder(String placeholder) {

        if (placeholder == null) {
            return false;
        }

        boolean checkPlaceHolderStartFirst = placeholder.startsWith("%{")
                || placeholder.startsWith("${")
                || placeholder.startsWith("&{");
        boolean checkPlaceHolderStartSecond = placeholder.startsWith("@{")
                || placeholder.startsWith("!{");

        return (checkPlaceHolderStartFirst || checkPlaceHolderStartSecond) && placeholder.length() >= START_POSITION
                && placeholder.charAt(placeholder.trim().length() - 1) == '}';
    }

    /**
     * Tries the function names in the order getFunctions returns them. The first whose generic
     * pattern matches decides the result, even when its stricter parse in getFunctionHelper
     * returns null.
     */
    public static FunctionField getFunction(String placeholder) {

        FunctionField functionField = null;
        for (String f : FunctionField.getFunctions()) {
            Pattern p = Pattern.compile("\\$\\{\\s*" + f + "\\s*(\\(.*\\))?\\s*:.*\\}");
            if (p.matcher(placeholder).matches()) {
                functionField = getFunctionHelper(placeholder, f);
                break;
            }
        }
        return functionField;
    }

    /**
     * For each raw placeholder, detects the suffix form "|f=true}" (whitespace removed only for
     * this test) or the prefix form "${f(...):...}". It adds the field name to fieldsOnDocument
     * and groups the FunctionFields by that name. The LinkedHashSet keeps first-seen order with no
     * duplicates.
     */
    public static void normalizeFieldList(
            List<String> list, LinkedHashSet<String> fieldsOnDocument, Map<String, ArrayList<FunctionField>>
            functionFieldsOnDocument) {

        for (String s : list) {
            if (fieldsOnDocument.contains(s)) {
                continue;
            }

            String cleanString = s.replaceAll("\\s", "");
            FunctionField functionField = null;
            for (String f : FunctionField.getFunctions()) {

                if (cleanString.trim().endsWith("|" + f + "=true}")) {
                    // The suffix form keeps the braces: "${Summary|escape=true}" becomes the field
                    // "${Summary}", which matches the mapping key the appliers look for.
                    functionField = FunctionField.builder().withFieldName(s.substring(0, s.lastIndexOf('|')) + "}")
                            .withFunctionName(f)
                            .build();
                    break;
                }

                Pattern p = Pattern.compile("\\$\\{\\s*" + f + "\\s*(\\(.*\\))?\\s*:.*\\}");
                // The prefix form is parsed by getFunctionHelper, which can return null. In that
                // case the raw placeholder is added unchanged.
                if (p.matcher(s).matches()) {
                    functionField = getFunctionHelper(s, f);
                    break;
                }
            }
            if (functionField != null) {
                ArrayList<FunctionField> fieldFunctions = functionFieldsOnDocument.computeIfAbsent(functionField.getFieldName(), k -> new ArrayList<>());
                fieldFunctions.add(functionField);
                fieldsOnDocument.add(functionField.getFieldName());
            } else {
                fieldsOnDocument.add(s);
            }
        }
    }

    /**
     * Applies the strict regex for each function family and returns a FunctionField holding the
     * field, the function and any parameters, or null when no form matches. For example,
     * "${fullname:Assignee}" gives the field "Assignee" with the function "fullname".
     */
    private static FunctionField getFunctionHelper(String placeholder, String function) {
        switch (function) {
            case "fullname":
            case "emailaddress":
            case "escape":
            case "filter":
                final String regexEscapeFullNameFilterEmailAddress = "\\$\\{(fullname|emailaddress|escape|filter):([^\\$\\{\\}\\|]*)}";
                final Matcher matchFunctionRegex = Pattern.compile(regexEscapeFullNameFilterEmailAddress)
                        .matcher(placeholder);

                if (matchFunctionRegex.matches()) {
                    return FunctionField.builder().withFieldName(matchFunctionRegex.group(2))
                            .withFunctionName(matchFunctionRegex.group(1))
                            .build();
                }
                break;

            case "wiki":
            case "html":
                // Unlike the group above, this field class allows braces. Only $ and | are
                // excluded.
                final String regexWikiHtml = "\\$\\{(wiki|html):([^$|]*)}";
                final Matcher matcheFunctionWikiHtml = Pattern.compile(regexWikiHtml).matcher(placeholder);

                if (matcheFunctionWikiHtml.matches()) {
                    return FunctionField.builder().withFieldName(matcheFunctionWikiHtml.group(2))
                            .withFunctionName(matcheFunctionWikiHtml.group(1))
                            .build();
                }

                // Reached only when the plain form fails, for example for "${wiki:%{a|b}}", which
                // gives the field "${%{a|b}}" wrapped as a mapping.
                final String regexWikiHtmlJavascript = "\\$\\{(wiki|html):(\\%\\{(.*)})}";
                final Matcher matcheFunctionWikiHtmlJS = Pattern.compile(regexWikiHtmlJavascript)
                        .matcher(placeholder);

                if (matcheFunctionWikiHtmlJS.matches()) {
                    return FunctionField.builder().withFieldName("${" + matcheFunctionWikiHtmlJS.group(2) + "}")
                            .withFunctionName(matcheFunctionWikiHtmlJS.group(1))
                            .build();
                }
                break;

            case "durationformat":
                final String regexDurationFormat = "\\$\\{(durationformat)\\:(([^\\$\\{\\}\\|]*))}";
                final Matcher matcheFunctionDurationFormat = Pattern.compile(regexDurationFormat)
                        .matcher(placeholder);

                if (matcheFunctionDurationFormat.matches()) {
                    return FunctionField.builder().withFieldName(matcheFunctionDurationFormat.group(2))
                            .withFunctionName(matcheFunctionDurationFormat.group(1))
                            .build();
                }

                // Handles script fields that the plain form rejects because of their braces, so
                // "${durationformat:%{x}}" gives the field "%{x}". Unlike wiki and html, the field
                // is not rewrapped in "${...}".
                final String regexDurationFormatJS = "\\$\\{(durationformat):(\\%\\{(.*)})}";
                final Matcher matcheFunctionDurationFormatJS = Pattern.compile(regexDurationFormatJS)
                        .matcher(placeholder);

                if (matcheFunctionDurationFormatJS.matches()) {
                    return FunctionField.builder().withFieldName(matcheFunctionDurationFormatJS.group(2))
                            .withFunctionName(matcheFunctionDurationFormatJS.group(1))
                            .build();
                }
                break;

            case "dateformat":
                // The pattern argument may use straight or curly quotes:
                // "${dateformat("dd-MM-yyyy"):Created}" gives the parameter dd-MM-yyyy and the
                // field Created.
                final String regexDateFormat = "\\$\\{(dateformat)\\([\u201c\'\"\u201d]([^\\$\\{\\}\\|]*)[\u201c\'\"\u201d]\\)\\:(([^\\$\\{\\}\\|]*))}";
                final Matcher matcheFunctionDateFormat = Pattern.compile(regexDateFormat).matcher(placeholder);

                if (matcheFunctionDateFormat.matches()) {
                    return FunctionField.builder().withFieldName(matcheFunctionDateFormat.group(3))
                            .withFunctionName(matcheFunctionDateFormat.group(1))
                            .withParameters(matcheFunctionDateFormat.group(2))
                            .build();
                }
                break;

            case "numberformat":
                // The single-argument form is tried first, because its argument class cannot cross
                // a quote, so the two-argument form never matches it.
                final Matcher matcheFunctionNumberFormat =
                        Pattern.compile(MAPPING_FIELD_NUMBER_FORMAT).matcher(placeholder);

                if (matcheFunctionNumberFormat.matches()) {
                    return FunctionField.builder().withFieldName(matcheFunctionNumberFormat.group(3))
                            .withFunctionName(matcheFunctionNumberFormat.group(1))
                            .withParameters(matcheFunctionNumberFormat.group(2))
                            .build();
                }

                final Matcher matcherFunctionNumberFormatLocale =
                        Pattern.compile(MAPPING_FIELD_NUMBER_LOCALE_FORMAT).matcher(placeholder);

                // The parameter here is group 2, which holds both quoted values with their quotes
                // and comma, for example "0.00","en".
                if (matcherFunctionNumberFormatLocale.matches()) {
                    return FunctionField.builder().withFieldName(matcherFunctionNumberFormatLocale.group(5))
                            .withFunctionName(matcherFunctionNumberFormatLocale.group(1))
                            .withParameters(matcherFunctionNumberFormatLocale.group(2))
                            .build();
                }
                break;
            default:
                break;
        }

        return null;
    }


    public static boolean isValidLocale(Locale locale) {
        try {
            // getISO3Language and getISO3Country throw MissingResourceException for codes they
            // cannot map, and this is reported as false.
            return locale.getISO3Language() != null && locale.getISO3Country() != null;
        } catch (MissingResourceException e) {
            String message = "Failed to validate Locate: " + locale;
            LOGGER.debug(message, e);
            return false;
        }
    }

    public static Locale parseLocale(String locale) {
        // Splits on '_' into language, country and variant, so "en_GB" becomes Locale("en", "GB").
        // More than three parts throws.
        String[] parts = locale.split("_");
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            case 3:
                return new Locale(parts[0], parts[1], parts[2]);
            default:
                throw new IllegalArgumentException("Invalid locale: " + locale);
        }
    }

    /**
     * A Locale is returned as given. Any other value is parsed from its toString and kept only if
     * isValidLocale accepts it, otherwise UK is returned. A null argument throws at toString, and
     * a string with four or more parts throws from parseLocale.
     */
    public static Locale getLocaleObject(Object locale) {
        Locale userLocale = Locale.UK;

        if (locale instanceof Locale) {
            userLocale = (Locale) locale;
        } else {
            Locale localAux = XporterBuilderUtils.parseLocale(locale.toString());
            if (XporterBuilderUtils.isValidLocale(localAux)) {
                userLocale = localAux;
            }
        }

        return userLocale;
    }
}
