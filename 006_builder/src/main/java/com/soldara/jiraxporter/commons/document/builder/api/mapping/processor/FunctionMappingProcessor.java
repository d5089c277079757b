/*
 * Base for function placeholders: the field to read comes from the FunctionField rather than from
 * the raw placeholder. Subclasses call this resolve to fetch the value before transforming it.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

/**
 * 
 * <p>
 * This class resolves the value of the field referenced by a function placeholder from the mapping manager.
 * </p>
 * <br />
 *
 */
public class FunctionMappingProcessor extends BasicMappingProcessor implements MappingProcessor {

    /**
     * Describes the function call. Subclasses read its field name and parameters, and some of them
     * rename the field before resolving.
     */
    private FunctionField functionField;

    public FunctionMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer);
        this.functionField = functionField;
    }

    /**
     * Returns the FunctionField of the given placeholder or function.
     * 
     * @return functionField
     */
    public FunctionField getFunctionField() {
        return functionField;
    }

    @Override
    public Object resolve() throws InvalidFilterException {
        // getFieldName runs on the FunctionField's name and again after iteration markers are
        // replaced, and the result is the key passed to MappingManager.getValue.
        String placeHolder = XporterBuilderUtils.getFieldName(getFunctionField().getFieldName());
        if (getMappingManager() != null) {
            placeHolder = XporterBuilderUtils.replaceIterations(placeHolder, getMappingManager());
            if (getMappingManager().getValue(XporterBuilderUtils.getFieldName(placeHolder)) != null) {
                return getMappingManager().getValue(XporterBuilderUtils.getFieldName(placeHolder));
            }
        }
        // A null manager or a missing value yields an empty string, never null.
        return "";
    }
}
