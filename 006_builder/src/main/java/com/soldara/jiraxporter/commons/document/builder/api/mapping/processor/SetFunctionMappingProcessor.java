package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;

/**
 * <p>
 * Resolves "${set(name,value)}": the value (plain text, a field or a script) is stored as the
 * variable "name" for the following placeholders. The placeholder itself resolves to nothing.
 * </p>
 */
public class SetFunctionMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    private static final String PREFIX = "${set(";

    public SetFunctionMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        super(placeHolder, mappingManager, componentContainer);
    }

    @Override
    public Object resolve() throws InvalidFilterException {
        String placeHolder = getPlaceHolder().trim();
        // The first comma separates name from value, so the value may contain commas but the name
        // may not.
        int comma = placeHolder.indexOf(',');
        // A malformed placeholder stores nothing and resolves to empty text.
        if (getMappingManager() == null || !placeHolder.startsWith(PREFIX) || comma < 0 || !placeHolder.endsWith(")}")) {
            return "";
        }
        String variable = placeHolder.substring(PREFIX.length(), comma).trim();
        // The length minus 2 drops the closing ")}".
        String expression = placeHolder.substring(comma + 1, placeHolder.length() - 2).trim();
        Object value = expression;
        // Only a value that starts with a placeholder is resolved. Any other value is stored as
        // literal text.
        if (expression.startsWith("${") || expression.startsWith("%{")) {
            value = new MappingProcessorLookup().lookup(expression, getMappingManager(), getComponentContainer())
                    .resolve();
        }
        getMappingManager().updateValue(variable, toNumberIfNumeric(value));
        return "";
    }

    private static Object toNumberIfNumeric(Object value) {
        String text = value == null ? "" : value.toString().trim();
        // With fewer than 19 characters there are at most 18 digits, so parseLong cannot overflow.
        // The result is an Integer when it fits: "42" becomes an Integer and "3000000000" a Long.
        if (text.length() < 19 && text.matches("^-?\\d+$")) {
            long longValue = Long.parseLong(text);
            return longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE ? (Object) longValue
                    : (Object) (int) longValue;
        }
        // Either a dot or a comma is taken as the decimal separator: "3,5" becomes 3.5. Longer
        // integers match neither rule and stay as text.
        if (text.matches("^-?\\d+[.,]\\d+$")) {
            return Double.valueOf(text.replace(',', '.'));
        }
        return value;
    }
}
