package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Formats a numeric value with the decimal pattern given as the function parameter, optionally
 * preceded by a locale: ${numberformat("#,##0.00"):field} or
 * ${numberformat("de_DE","#,##0.00"):field}. A value that is not a number is left as it is.
 * </p>
 */
public class NumberFormatMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(NumberFormatMappingProcessor.class);

    /**
     * A parameter may be wrapped in straight or typographic double quotes or in single quotes.
     * Each quoted run is one parameter and cannot itself hold any of these quote marks.
     */
    private static final Pattern QUOTED = Pattern.compile("[\u201c'\"\u201d]([^\u201c'\"\u201d]*)[\u201c'\"\u201d]");

    public NumberFormatMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() {
        Object object;
        try {
            object = super.resolve();
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            object = "";
        }
        return process(object != null ? object.toString() : "");
    }

    @Override
    public Object process(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        List<String> parameters = new ArrayList<>();
        Matcher matcher = QUOTED.matcher(getFunctionField().getParameters());
        while (matcher.find()) {
            parameters.add(matcher.group(1));
        }
        // With no quotes, the whole parameter text is the pattern and the locale stays US.
        if (parameters.isEmpty()) {
            parameters.add(getFunctionField().getParameters());
        }
        // The last parameter is the pattern, and the first is the locale when there are two or
        // more. Of three parameters, the middle one is ignored. Unescaping lets the pattern hold
        // Java escapes.
        String format = StringEscapeUtils.unescapeJava(parameters.get(parameters.size() - 1));
        // US symbols use "." for decimals and "," for grouping: 1234.5 with "#,##0.00" gives
        // "1,234.50".
        Locale locale = parameters.size() > 1 ? XporterBuilderUtils.getLocaleObject(parameters.get(0)) : Locale.US;
        try {
            // BigDecimal keeps the written digits exactly. A non-numeric value and a bad pattern
            // both raise IllegalArgumentException, so either one returns the value unchanged.
            BigDecimal number = new BigDecimal(value.trim());
            return new DecimalFormat(format, DecimalFormatSymbols.getInstance(locale)).format(number);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Value {} can not be formatted with {}", value, format, e);
            return value;
        }
    }
}
