/*
 * Maps a user key held in a field to that user's email address through the user manager. It
 * returns an empty string when the user is unknown or the lookup throws.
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
 * This class changes a user key to the user's email address.
 * </p>
 * <br />
 *
 */
public class EmailAddressMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(EmailAddressMappingProcessor.class);

    public EmailAddressMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() {
        // If the issue map holds an entry under the iteration-substituted field name plus the
        // #JIRAUSERKEY# suffix, the function field is renamed to that key. The parent resolve then
        // reads the key rather than the plain field value, and the rename stays on the shared
        // FunctionField.
        if (getMappingManager().getIssueMap()
                .get(XporterBuilderUtils.replaceIterations(getFunctionField().getFieldName(), getMappingManager()) + "#JIRAUSERKEY#") != null) {
            getFunctionField().setFieldName(
                    XporterBuilderUtils.replaceIterations(getFunctionField().getFieldName(), getMappingManager()) + "#JIRAUSERKEY#");
        }
        String value;
        LOGGER.debug("Replacing with emailAddress");
        try {
            value = (String) super.resolve();
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            value = "";
        }

        try {
            // An unknown key yields null and is only logged at debug level. Any RuntimeException
            // from the lookup is logged and also ends in an empty string.
            String emailAddress = getComponentContainer().getUserManager().retrieveEmailByUserKey(value);
            if (emailAddress != null) {
                return emailAddress;
            } else {
                LOGGER.debug("Unrecognized user: {}", value);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Error formating user email address", e);
        }
        return "";
    }
}
