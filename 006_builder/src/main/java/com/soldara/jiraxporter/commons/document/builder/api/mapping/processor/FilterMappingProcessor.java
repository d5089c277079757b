/*
 * Turns the field name of a function placeholder into a JQL statement through the component
 * container's JQL resolver.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class resolves the JQL statement of a given filter, failing when the filter is invalid.
 * </p>
 * <br />
 *
 */
public class FilterMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {
    protected static final Logger LOGGER = LoggerFactory.getLogger(FilterMappingProcessor.class);

    public FilterMappingProcessor(String placeHolder, MappingManager mappingManager, ComponentContainer componentContainer,
            FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() throws InvalidFilterException {
        // Unlike the sibling processors, this one does not read the mapping manager. The field
        // name is normalised by getFieldName and passed straight to the resolver.
        String value = XporterBuilderUtils.getFieldName(getFunctionField().getFieldName());
        Optional<String> opt = getComponentContainer().getJqlResolver().getJqlStatement(value);
        // An empty Optional raises an InvalidFilterException carrying the name. Callers such as
        // preResolve propagate it, and others log it through getFilter.
        return opt.orElseThrow(() -> new InvalidFilterException(value));
    }
}
