/*
 * Substitutes dataset parameter values into test text, either as plain values for REST output or
 * as highlighted macros and HTML for the test run UI. getPlaceholderValues first turns the
 * parameter lists into a map from name to value, and can optionally resolve ${name} references
 * inside each value against the override list. convertParamValues then runs replaceTokens with a
 * token regex and a converter that picks each replacement. replaceTokens first finds {code},
 * {noformat} and panel-title spans and leaves any token strictly inside them unchanged. Custom
 * field beans are changed in place: raw text tokens go through one converter and rendered
 * raven-test-param elements through another.
 */
package com.soldara.raven.util.dataset;

import com.google.gson.Gson;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ParamConverterUtil {

    /**
     * An identity format, so a REST value that is found is inserted exactly as stored; the next
     * constant puts the reference syntax back for unknown names, so y becomes ${y}.
     */
    private static final String REST_PARAM_MACRO_FORMAT = "%s";
    private static final String REST_PARAM_NO_MATCH = "${%s}";
    private static final String TEST_RUNPARAM_MACRO_FORMAT = "{testrun-param}%s{testrun-param}";
    private static final String TEST_RUNPARAM_MACRO_FORMAT_ERROR = "{testrun-error-param}%s{testrun-error-param}";
    /**
     * Matches a ${name} reference whose name holds only letters, digits, underscores and spaces in
     * any script; it is used only when resolving references inside parameter values.
     */
    private static final String PARAM_REFERENCE_FORMAT = "\\$\\{(?<placeholder>[\\p{L}\\p{N}_ ]*)\\}";
    /**
     * Unlike the other two patterns, this token's name may also contain newlines and tabs, so a
     * token split across lines in raw text still matches.
     */
    private static final String TOKEN_PATTERN = "\\{test-param\\}(?<placeholder>[\\p{L}\\p{N}_ \n\t]*)\\{test-param\\}";
    /**
     * Matches a rendered raven-test-param element with any attributes; the lazy .+? before the
     * lookahead stops at the first closing angle bracket of the opening tag.
     */
    private static final String WIKI_PATTERN = "\\<raven-test-param.+?(?=>)>(?<placeholder>[\\p{L}\\p{N}_ ]*)\\<\\/raven-test-param\\>";

    private static final String PLACEHOLDER = "placeholder";
    /**
     * Has two alternatives: a {code} or {noformat} block up to the next such marker, or a panel
     * whose title holds a test-param token, up to the next closing brace. It is compiled with
     * DOTALL, so both kinds of span may cross lines.
     */
    private static final String PRE_FORMATTED_MACRO_PATTERN = "(\\{code\\}|\\{noformat\\})(.*?(?=\\{code\\}|\\{noformat\\}))(\\{code\\}|\\{noformat\\})|(\\{panel:title=)(.*?(?=\\{test-param\\}))\\{test-param\\}(?<placeholder>[A-Za-z0-9-_ ]*)\\{test-param\\}.*?(?=\\})\\}";

    private ParamConverterUtil() {
    }

    public static String convertParamValuesToRest(final String text, final List<DatasetParameter> parameters) {
        return convertParamValuesToRest(text, parameters, Collections.emptyList(), false);
    }

    public static String convertParamValuesToRest(final String text, final List<DatasetParameter> parameters,
            final List<DatasetParameter> overrideParameters, final boolean checkForReferences) {
        return convertParamValues(text, getPlaceholderValues(parameters, overrideParameters, checkForReferences),
                ParamConverterUtil::getParamValueConverterRest, TOKEN_PATTERN);
    }

    public static String convertParamValues(final String text, final List<DatasetParameter> parameters) {
        return convertParamValues(text, parameters, Collections.emptyList(), false);
    }

    public static String convertParamValues(final String text, final List<DatasetParameter> parameters,
            final List<DatasetParameter> overrideParameters, final boolean checkForReferences) {
        return convertParamValues(text, getPlaceholderValues(parameters, overrideParameters, checkForReferences),
                ParamConverterUtil::getParamValueConverterForTestRunUI, TOKEN_PATTERN);
    }

    public static String convertParamValues(final String text, Map<String, String> placeHolderValues,
            final BiFunction<Map<String, String>, Matcher, String> converter, final String converterRegex) {
        if (text == null) {
            return null;
        } else {
            // The pattern is compiled on every call, and the converter is bound to the value map
            // here so that replaceTokens only has to pass each matcher.
            return replaceTokens(text, Pattern.compile(converterRegex),
                    matcher -> converter.apply(placeHolderValues, matcher));
        }
    }

    private static String replaceTokens(String text, Pattern pattern, Function<Matcher, String> replacement) {
        // Macro spans are computed on the same full text the matcher scans, so their offsets line
        // up with the token offsets.
        final List<Pair<Integer, Integer>> boundaries = getWikiMacrosBoundaries(text);
        int i = 0;
        final StringBuilder builder = new StringBuilder();
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            final int matchStart = matcher.start();
            final int matchEnd = matcher.end();

            // The bounds are strict. In {code}{test-param}a{test-param}{code} the token spans 6 to
            // 31 inside the block 0 to 37, so it is copied verbatim, while a token touching a
            // block edge would still be replaced.
            if (isTokenInsideMacro(matchStart, matchEnd, boundaries)) {
                builder.append(text, i, matchEnd);
            } else {
                // Replacement text is appended directly instead of through
                // Matcher.appendReplacement, so dollar signs and backslashes in values need no
                // escaping.
                builder.append(text, i, matchStart).append(replacement.apply(matcher));
            }

            i = matchEnd;
        }
        // Copies whatever follows the last match, or the whole text when nothing matched.
        if (i < text.length()) {
            builder.append(text, i, text.length());
        }
        return builder.toString();
    }

    private static boolean isTokenInsideMacro(int tokenStart, int tokenEnd,
            List<Pair<Integer, Integer>> macrosBoundaries) {
        // True when at least one macro span strictly encloses the token.
        return CollectionUtils.isNotEmpty(macrosBoundaries.stream()
                .filter(pair -> tokenStart > pair.getLeft() && tokenEnd < pair.getRight())
                .collect(Collectors.toList()));
    }

    private static List<Pair<Integer, Integer>> getWikiMacrosBoundaries(String text) {
        final Matcher matcher = Pattern.compile(PRE_FORMATTED_MACRO_PATTERN, Pattern.DOTALL).matcher(text);
        List<Pair<Integer, Integer>> macroBoundaries = new ArrayList<>();
        while (matcher.find()) {
            macroBoundaries.add(Pair.of(matcher.start(), matcher.end()));
        }
        return macroBoundaries;
    }

    public static void convertFieldForRest(final CustomFieldValueBean customFieldValueBean,
            final List<DatasetParameter> parameters) {
        convertFieldForRest(customFieldValueBean, parameters, Collections.emptyList(), false);
    }

    public static void convertFieldForRest(final CustomFieldValueBean customFieldValueBean,
            final List<DatasetParameter> parameters, final List<DatasetParameter> overrideParameters, final boolean checkForReferences) {
        convertField(customFieldValueBean, getPlaceholderValues(parameters, overrideParameters, checkForReferences),
                ParamConverterUtil::getParamValueConverterRest, ParamConverterUtil::getParamValueConverterRest);
    }


    private static String getParamValueConverterRest(Map<String, String> placeHolderValues,
            final Matcher matcher) {
        final String paramName = matcher.group(PLACEHOLDER);
        // With values {x=5}, the token for x becomes 5 and the token for y becomes ${y}.
        return Optional.ofNullable(placeHolderValues.get(paramName))
                .map(value -> String.format(REST_PARAM_MACRO_FORMAT, value))
                .orElseGet(() -> String.format(REST_PARAM_NO_MATCH, paramName));
    }

    public static void convertField(final CustomFieldValueBean customFieldValueBean,
            final List<DatasetParameter> parameters) {
        convertField(customFieldValueBean, parameters, Collections.emptyList(), false);
    }

    public static void convertField(final CustomFieldValueBean customFieldValueBean,
            final List<DatasetParameter> parameters, final List<DatasetParameter> overrideParameters, final boolean checkForReferences) {

        convertField(customFieldValueBean, getPlaceholderValues(parameters, overrideParameters, checkForReferences),
                ParamConverterUtil::getParamValueConverterForTestRunUI,
                ParamConverterUtil::getWikiParamValueConverterForTestRunUI);
    }

    public static String getParamValueConverterForTestRunUI(Map<String, String> placeHolderValues,
            final Matcher matcher) {
        final String paramName = matcher.group(PLACEHOLDER);
        // Found values are wrapped in testrun-param macros and missing names in
        // testrun-error-param macros, so the UI can mark unresolved parameters; a missing y gives
        // {testrun-error-param}y{testrun-error-param}.
        return Optional.ofNullable(placeHolderValues.get(paramName))
                .map(value -> String.format(TEST_RUNPARAM_MACRO_FORMAT, value))
                .orElseGet(() -> String.format(TEST_RUNPARAM_MACRO_FORMAT_ERROR, paramName));
    }

    public static String getParamValueConverterForDocGen(Map<String, String> placeHolderValues, final Matcher matcher) {
        final String paramName = matcher.group(PLACEHOLDER);
        // Returns the bare mapped value, with no macro or markup around it.
        return placeHolderValues.get(paramName);
    }

    public static String getWikiParamValueConverterForTestRunUI(final Map<String, String> placeHolderValues,
            final Matcher matcher) {
        final String paramName = matcher.group(PLACEHOLDER);
        // The value is HTML-escaped because it lands inside markup; the missing name is inserted
        // as it is, and the WIKI_PATTERN group only admits letters, digits, underscores and
        // spaces.
        return Optional.ofNullable(placeHolderValues.get(paramName))
                .map(value -> String.format(
                 "<raven-testrun-param data-mce-tabindex='-1' tabindex='-1' contenteditable='false'>%s</raven-testrun-param>",
                        StringEscapeUtils.escapeHtml(value)))
                .orElseGet(() -> String.format(
                 "<testrun-error-param data-mce-tabindex='-1' tabindex='-1' contenteditable='false' class='invalid-parameter'>%s</testrun-error-param>",
                        paramName));
    }

    private static void convertField(final CustomFieldValueBean customFieldValueBean,
            final Map<String, String> placeholderValues,
            final BiFunction<Map<String, String>, Matcher, String> customFieldConverter,
            final BiFunction<Map<String, String>, Matcher, String> wikiFieldConverter) {
        // Only these two kinds are converted; any other bean, including data fields of other
        // types, is left unchanged.
        if (isNativeLineText(customFieldValueBean)) {
            NativeCustomFieldValueBean nativeCustomField = (NativeCustomFieldValueBean) customFieldValueBean;
            // The native field's source value is only read; the converted copy is stored through
            // setWikiField.
            final WikiFieldBean wikiField = convertText(nativeCustomField.getValue(), placeholderValues,
                    customFieldConverter, wikiFieldConverter);
            nativeCustomField.setWikiField(wikiField);
        } else if (isMultiLineText(customFieldValueBean)) {
            final Gson gson = new Gson();
            DataCustomFieldValueBean dataCustomField = (DataCustomFieldValueBean) customFieldValueBean;
            // Multi-line values are stored as the JSON of a WikiFieldBean; Gson returns null for a
            // null or empty string, and in that case the field keeps its value.
            final WikiFieldBean value = gson.fromJson(dataCustomField.getValue(), WikiFieldBean.class);
            if (value != null) {
                dataCustomField
                        .setValue(gson.toJson(convertText(value, placeholderValues, customFieldConverter, wikiFieldConverter)));
            }

        }
    }

    private static WikiFieldBean convertText(final WikiFieldBean value, final Map<String, String> placeholderValues,
            final BiFunction<Map<String, String>, Matcher, String> rawConverter,
            final BiFunction<Map<String, String>, Matcher, String> renderedConverter) {
        // The raw and rendered forms use different token syntaxes, so each pass has its own regex
        // and converter; a null raw or rendered part stays null.
        final String raw = convertParamValues(value.getRaw(), placeholderValues, rawConverter, TOKEN_PATTERN);

        final String rendered = convertParamValues(value.getRendered(), placeholderValues, renderedConverter,
                WIKI_PATTERN);
        return new WikiFieldBean(raw, rendered);
    }

    private static boolean isNativeLineText(final CustomFieldValueBean customFieldValueBean) {
        return customFieldValueBean instanceof NativeCustomFieldValueBean;
    }

    private static boolean isMultiLineText(final CustomFieldValueBean customFieldValueBean) {
        // Both the bean class and the MULTI_LINE_TEXT type must match, and getCustomField must be
        // non-null for a data bean.
        return customFieldValueBean instanceof DataCustomFieldValueBean
                && customFieldValueBean.getCustomField()
                .getType() == CustomFieldType2.MULTI_LINE_TEXT;
    }

    private static Map<String, String> getPlaceholderValues(final List<DatasetParameter> parameters,
            final List<DatasetParameter> overrideParameters, final boolean checkForReferences) {
        // Overrides are mapped first because references in parameter values resolve only against
        // them, never against other parameters.
        final Map<String, String> validatedOverrideValues = getMappedParamValues(overrideParameters);

        // Collectors.toMap throws IllegalStateException when two parameters share a name, and the
        // override list has the same rule.
        return parameters.stream()
                .collect(Collectors.toMap(DatasetParameter::getName,
                        param -> getParamValue(param, validatedOverrideValues, checkForReferences)));
    }

    private static Map<String, String> getMappedParamValues(final List<DatasetParameter> overrideParameters) {
        return overrideParameters.stream()
                .collect(Collectors.toMap(DatasetParameter::getName, p -> Optional.ofNullable(p.getValue()).orElse("")));
    }

    private static String getParamValue(final DatasetParameter param, Map<String, String> valuesMap,
            final boolean checkForReferences) {
        // A null value counts as an empty string, which also keeps null out of the map, since
        // Collectors.toMap rejects null values.
        final String paramValue = Optional.ofNullable(param.getValue()).orElse("");
        if (!checkForReferences) {
            return paramValue;
        } else {
            // With overrides {a=1} and the value x${a}-${b}, this yields x1-${b}. Unknown
            // references are kept, and references inside code or noformat blocks are not resolved.
            return replaceTokens(paramValue, Pattern.compile(PARAM_REFERENCE_FORMAT),
                    matcher -> replaceParamNameByReference(valuesMap, matcher));
        }
    }

    private static String replaceParamNameByReference(final Map<String, String> valuesMap, final Matcher matcher) {
        final String paramName = matcher.group(PLACEHOLDER);
        // An unknown name falls back to its own ${name} text, so the reference survives unchanged.
        final String value = valuesMap.getOrDefault(paramName, "${" + paramName + "}");
        return Optional.ofNullable(value).orElse("");
    }
}
