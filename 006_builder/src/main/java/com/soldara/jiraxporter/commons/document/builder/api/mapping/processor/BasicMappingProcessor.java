/*
 * Resolves mapping placeholders against a MappingManager. resolve replaces iteration markers in
 * the stored placeholder, takes its field name and reads the value through
 * MappingManager.getValue, which tries shared variables first, then the issue map, then the first
 * row of its "Issues" list. preResolve scans free text for basic mapping placeholders, asks
 * MappingProcessorLookup for a processor for each one, calls its resolve and splices the results
 * back in. Subclasses reach the stored placeholder, manager and component container through the
 * getters.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * This class does the basic processing of input information/placeholders and finds their corresponding values in the
 * mapping manager.
 * </p>
 * <br />
 *
 */
public class BasicMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(BasicMappingProcessor.class);

    private String placeHolder;
    private MappingManager mappingManager;
    private ComponentContainer componentContainer;

    /**
     * The manager may be null; resolve then yields an empty string instead of failing.
     */
    public BasicMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer) {
        this.placeHolder = placeHolder;
        this.mappingManager = mappingManager;
        this.componentContainer = componentContainer;
    }

    @Override
    public Object resolve() throws InvalidFilterException {
        String placeHolder = getPlaceHolder();
        if (mappingManager != null) {
            // Iteration markers are substituted with the manager's help before the field name is
            // taken, so the key read below depends on the current iteration state.
            placeHolder = XporterBuilderUtils.replaceIterations(placeHolder, mappingManager);
            Object value = mappingManager.getValue(XporterBuilderUtils.getFieldName(placeHolder));
            // A missing value becomes an empty string, so callers such as preResolve can call
            // toString on the result without a null check.
            return value != null ? value : "";
        }
        return "";
    }

    @Override
    public Object process(String value) {
        return value;
    }

    /**
     * 
     * @return mappingManager
     */
    public MappingManager getMappingManager() {
        return mappingManager;
    }

    /**
     * 
     * @return componentContainer
     */
    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    /**
     * Returns the placeholder
     * 
     * @return placeHolder
     */
    public String getPlaceHolder() {
        return placeHolder;
    }

    /**
     * Resolves every basic mapping placeholder found in the given content. A content made of a single placeholder
     * returns the resolved value itself; otherwise the placeholders are replaced inside the content.
     * 
     * @param content
     * @return
     * @throws InvalidFilterException
     */
    public Object preResolve(String content) throws InvalidFilterException {
        String copyOfcontent = content;

        Pattern fieldsPattern = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS_BASIC_MAPPING);

        Matcher fieldsMatcher = fieldsPattern.matcher(content);

        // This first pass only counts matches. It consumes the matcher, which is why both later
        // branches call reset before finding again.
        int count = 0;
        while (fieldsMatcher.find()) {
            count++;
        }
        if (count > 0) {
            MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
            Object result;
            if (count == 1) {
                fieldsMatcher.reset();
                fieldsMatcher.find();
                String placeholderToProcess = fieldsMatcher.group();
                // When the placeholder is the entire content, the resolved object is returned as
                // it is, so non-string values survive. An embedded placeholder is turned into text
                // instead.
                if (placeholderToProcess.equals(content)) {
                    result = mappingProcessorLookup.lookup(placeholderToProcess, getMappingManager(), getComponentContainer())
                            .resolve();
                } else {
                    // Pattern.quote makes the placeholder match literally, and quoteReplacement
                    // keeps a dollar sign or backslash in the value from being read as a group
                    // reference.
                    result = copyOfcontent.replaceFirst(Pattern.quote(placeholderToProcess),
                            Matcher.quoteReplacement(
                                    mappingProcessorLookup
                                            .lookup(fieldsMatcher.group(), getMappingManager(), getComponentContainer())
                                            .resolve().toString()));
                }
            } else {
                fieldsMatcher.reset();
                while (fieldsMatcher.find()) {
                    // Matches come from the original content while edits go to the copy.
                    // replaceFirst swaps the leftmost remaining literal occurrence, so a
                    // placeholder that appears twice is resolved and replaced once per match, from
                    // left to right.
                    copyOfcontent = copyOfcontent.replaceFirst(Pattern.quote(fieldsMatcher.group()),
                            Matcher.quoteReplacement(
                                    mappingProcessorLookup
                                            .lookup(fieldsMatcher.group(), getMappingManager(), getComponentContainer())
                                            .resolve().toString()));
                }
                result = copyOfcontent;
            }
            return result;
        }
        return content;
    }
}
