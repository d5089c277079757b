package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.FindReplaceOptions;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccurrenceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.DateHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.FieldModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a field mapping of a word template with its value, after applying the mapping's
 * function: date, duration or number format, escape, full name, e-mail address, filter, JQL count,
 * or the field of an issue found by a JQL iteration.
 */
public class FieldProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldProcessor.class);

    /**
     * The name is everything between "${filter:" and the last "}", for example "${filter:My open}"
     * gives "My open".
     */
    private static final Pattern FILTER = Pattern.compile("\\$\\{filter:(.+)}");

    private final DataProcessingModel dataProcessing;
    private final PatternProcessor patternProcessor;

    public FieldProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
        this.patternProcessor = new PatternProcessor(dataProcessing);
    }

    /**
     * Replaces the first occurrence of the field's mapping in the node with the field's value.
     */
    public void process(ProcessingNodeModel pnm) throws InvalidFilterException {
        LOGGER.debug("Start field processing.");
        FieldModel fieldModel = (FieldModel) pnm.getStatementData();
        Object value = processField(fieldModel);
        String text = value == null ? "" : value.toString();
        // An original expression is used as a regular expression as written. A bare mapping is
        // escaped first so that it matches literally.
        String pattern = fieldModel.getOriginalExpression() != null ? fieldModel.getOriginalExpression()
                : MappingHelper.escapeMapping(fieldModel.getExpression());
        try {
            FindReplaceOptions options = new FindReplaceOptions();
            options.setReplacingCallback(new ReplaceFirstOccurrenceEvaluator(text));
            options.setDirection(0);
            // Nodes of type 21 are replaced with the legacy mode and order.
            if (21 == pnm.getNode().getNodeType()) {
                options.setLegacyMode(true);
                options.setUseLegacyOrder(true);
            }
            pnm.getNode().getRange().replace(Pattern.compile(pattern), text, options);
        } catch (Exception e) {
            LOGGER.error("Error replacing field {}", fieldModel.getExpression(), e);
        }
        LOGGER.debug("End field processing.");
    }

    /**
     * The value of the field with its function applied; "" when the field has no value. Resolving
     * a field of a JQL iteration makes that iteration's issues the current ones.
     */
    public Object processField(FieldModel fieldModel) throws InvalidFilterException {
        // A missing or empty field name is taken from the expression, so "${Summary}" gives
        // "Summary".
        String fieldName = fieldModel.getFieldName() != null && !fieldModel.getFieldName().isEmpty()
                ? fieldModel.getFieldName() : MappingHelper.getFieldName(fieldModel.getExpression());
        ComponentContainer componentContainer = dataProcessing.getComponentContainer();
        // These functions do not need the field's own value, so they return before it is resolved.
        switch (fieldModel.getFunctionType()) {
            case JqlCount:
                return String.valueOf(componentContainer.getJqlResolver().count(getJql(fieldModel.getExpression(), fieldName)));
            case Filter:
                return getFilterJql(fieldName);
            case JqlIssueField:
                Object jqlValue = patternProcessor.replaceAndGetValueByMapping(
                        "${JQLIssues[" + fieldModel.getJqlIssuesIterationVar() + "]." + fieldName + "}");
                return jqlValue != null ? jqlValue
                        : patternProcessor.getJqlIssueValue(fieldModel.getJqlIssuesIterationVar(), fieldName);
            default:
                break;
        }
        // From here on, a null value is treated as "" by every function except None, which returns
        // the raw object.
        Object raw = patternProcessor.replaceAndGetValueByMapping("${" + fieldName + "}");
        String value = raw == null ? "" : raw.toString();
        switch (fieldModel.getFunctionType()) {
            case None:
                return raw == null ? "" : raw;
            case Escape:
                return StringEscapeUtils.escapeJavaScript(value);
            case FullName:
                return componentContainer.getUserManager().retrieveFullNameByUserKey(value);
            case EmailAddress:
                return componentContainer.getUserManager().retrieveEmailByUserKey(value);
            case DateFormat:
                // A blank date gives "". A missing user time zone is passed as "", and a missing
                // user locale falls back to Locale.UK.
                return value.trim().isEmpty() ? "" : DateHelper.parseDate(value, fieldModel.getFormat(),
                        String.valueOf(orEmpty(patternProcessor.getFieldValueByKey("userTimeZone"))), getUserLocale());
            case DurationFormat:
                return formatDuration(value);
            case NumberFormat:
                return formatNumber(value, fieldModel);
            case Html:
                return Jsoup.parse(value).text();
            case Wiki:
                return Jsoup.parse(componentContainer.getResourceManager().renderWikiFieldToHtml(value)).text();
            default:
                return value;
        }
    }

    private String getJql(String expression, String fieldName) throws InvalidFilterException {
        // An expression that starts with "${jqlcount" carries no JQL of its own, so the field name
        // is used as the query.
        String jql = expression != null && !expression.startsWith("${jqlcount") ? expression : fieldName;
        // "filter:Name" stands for the stored filter's JQL. Any other text has the field mappings
        // applied first.
        Matcher filterMatcher = FILTER.matcher(jql.trim());
        if (filterMatcher.matches()) {
            return getFilterJql(filterMatcher.group(1).trim());
        }
        return XporterBuilderUtils.applyMappings(jql, dataProcessing.getFields());
    }

    private String getFilterJql(String filterName) throws InvalidFilterException {
        // An unknown filter name throws InvalidFilterException, which aborts the field instead of
        // giving an empty query.
        return dataProcessing.getComponentContainer().getJqlResolver().getJqlStatement(filterName)
                .orElseThrow(() -> new InvalidFilterException(filterName));
    }

    private Object formatDuration(String value) {
        // A blank duration counts as "0".
        if (value.trim().isEmpty()) {
            return "0";
        }
        // Any of these letters marks a written duration such as "2h 30m", which is turned into a
        // number. Text like "Monday" also takes this path.
        if (value.contains("w") || value.contains("d") || value.contains("h") || value.contains("m")) {
            return dataProcessing.getComponentContainer().getDurationManager().convertToLong(value);
        }
        try {
            // A number is turned into written form. The fraction is dropped, so "90.7" is handled
            // as 90. Other text is returned unchanged.
            return dataProcessing.getComponentContainer().getDurationManager()
                    .convertToString(new BigDecimal(value.trim()).longValue());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private String formatNumber(String value, FieldModel fieldModel) {
        if (value.trim().isEmpty()) {
            return "";
        }
        Locale locale = fieldModel.getLocale() != null && !fieldModel.getLocale().isEmpty()
                ? XporterBuilderUtils.getLocaleObject(fieldModel.getLocale()) : Locale.US;
        try {
            return new DecimalFormat(fieldModel.getFormat(), DecimalFormatSymbols.getInstance(locale))
                    .format(new BigDecimal(value.trim()));
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Value {} can not be formatted with {}", value, fieldModel.getFormat(), e);
            return value;
        }
    }

    private Locale getUserLocale() {
        Object locale = patternProcessor.getFieldValueByKey("userLocale");
        return locale != null ? XporterBuilderUtils.getLocaleObject(locale) : Locale.UK;
    }

    private static Object orEmpty(Object value) {
        return value == null ? "" : value;
    }
}
