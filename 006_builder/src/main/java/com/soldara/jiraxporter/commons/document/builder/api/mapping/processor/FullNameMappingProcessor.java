/*
 * Maps a user key held in a field to that user's full name through the user manager. It falls back
 * to an empty string for null values, unknown users or lookup errors.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class changes a user key to the user's full name.
 * </p>
 * <br />
 *
 */
public class FullNameMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {
	
	protected static final Logger LOGGER = LoggerFactory.getLogger(FullNameMappingProcessor.class);

	public FullNameMappingProcessor(String placeHolder, MappingManager mappingManager, ComponentContainer componentContainer, FunctionField functionField) {
		super(placeHolder, mappingManager, componentContainer, functionField);
	}

	@Override
	public Object resolve() {
        // When a #JIRAUSERKEY# variant of the iteration-substituted field exists in the issue map,
        // the function field is renamed to it so the parent resolve reads the user key. The change
        // persists on the FunctionField.
        if (getMappingManager().getIssueMap()
                .get(XporterBuilderUtils.replaceIterations(getFunctionField().getFieldName(), getMappingManager()) + "#JIRAUSERKEY#") != null) {
            getFunctionField().setFieldName(
                    XporterBuilderUtils.replaceIterations(getFunctionField().getFieldName(), getMappingManager()) + "#JIRAUSERKEY#");
        }
        String value;
        try {
            value = (String) super.resolve();
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            value = "";
        }
        LOGGER.debug("value: {}", value);
		try {
			// A null resolved value skips the lookup. A null full name or a RuntimeException from
			// the user manager also yields an empty string.
			if(value == null) {
				return "";
			}
			String fullName = getComponentContainer().getUserManager().retrieveFullNameByUserKey(value);
			if (fullName == null) {
			    LOGGER.debug("Unrecognized user: {}", value);
			    return "";
			}
			return fullName;
		} catch (RuntimeException e) {
		    LOGGER.error("Error formatting user full name", e);
		}
		return "";
	}
}
