/*
 * Resolves a field like FunctionMappingProcessor and escapes the result with the commons-lang
 * JavaScript rules, so quotes, backslashes and control characters become backslash sequences.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class escapes the resolved value using JavaScript string rules.
 * </p>
 * <br />
 *
 */
public class EscapeMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(EscapeMappingProcessor.class);

    public EscapeMappingProcessor(String placeHolder, MappingManager mappingManager, ComponentContainer componentContainer,
            FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() {
        try {
            // The parent returns an empty string for a missing value, which escapes to an empty
            // string. An InvalidFilterException is logged and also yields an empty string.
            return StringEscapeUtils.escapeJavaScript((String) super.resolve());
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            return "";
        }
    }
}
