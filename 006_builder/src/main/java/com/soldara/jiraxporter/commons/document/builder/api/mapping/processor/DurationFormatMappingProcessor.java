/*
 * Switches a duration between its textual and numeric forms through the component container's
 * duration manager, choosing the direction from the letters found in the resolved value.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class converts the value of a given Duration field between its numeric and its textual form.
 * </p>
 * <br />
 *
 */
public class DurationFormatMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DurationFormatMappingProcessor.class);

    public DurationFormatMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() {
        // A missing or blank value renders as the string "0".
        String renderResult = "0";
        Object object;
        String value;
        try {
            object = super.resolve();
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            object = "";
        }
        value = object != null ? object.toString() : "";

        if (value == null || "".equals(value.trim())) {
            return renderResult;
        }

        LOGGER.debug("Replacing with durationformat");
        // Any of the letters w, d, h or m anywhere in the value marks it as text to convert to a
        // number. Otherwise the value must be a plain integer.
        if (value.contains("w") || value.contains("d") || value.contains("h") || value.contains("m")) {
            return getComponentContainer().getDurationManager().convertToLong(value);
        } else {
            // For a value such as "1.5" that holds none of those letters, Long.parseLong throws
            // NumberFormatException, and it is not caught here.
            return getComponentContainer().getDurationManager().convertToString(Long.parseLong(value));
        }
    }
}
