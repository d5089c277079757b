package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;

/**
 * Resolves one template placeholder to its value.
 */
public interface MappingProcessor {

    /**
     * The value of the placeholder.
     */
    Object resolve() throws InvalidFilterException;

    /**
     * Applies the processor's function to an already resolved value.
     */
    Object process(String value);
}
