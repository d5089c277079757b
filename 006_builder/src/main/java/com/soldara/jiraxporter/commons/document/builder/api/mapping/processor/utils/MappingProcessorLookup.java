package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.DateFormatMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.DurationFormatMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.EmailAddressMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.EscapeMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.FilterMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.FullNameMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.HtmlMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.JavascriptMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.JqlCountMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.MultiMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.NumberFormatMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.SetFunctionMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.WikiMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingProcessorLookup {

    private static final Logger LOGGER = LoggerFactory.getLogger(MappingProcessorLookup.class);


    /**
     * Responsible for creating and returning the right MappingProcessor instance based on text passed as parameter
     *
     * @param placeholder      The value that needs to be processed to extract the macros that needs to be resolved. Also to get the built-in function to apply after resolve the filed
     * @param mappingManager    {@link MappingManager} to fetch the resolved values
     * @param componentContainer  {@link ComponentContainer} to get components if required
     * @return {@link MappingProcessor} correct instance of the MappingProcessor interface
     */
    public MappingProcessor lookup(String placeholder, MappingManager mappingManager, ComponentContainer componentContainer) {
        return lookup(placeholder, mappingManager, componentContainer, false);
    }

    /**
     * Responsible for creating and returning the right MappingProcessor instance based on text passed as parameter
     *
     * @param placeholder      The value that needs to be processed to extract the macros that needs to be resolved. Also to get the built in function to apply after resolve the filed
     * @param mappingManager    {@link MappingManager} to fetch the resolved values
     * @param componentContainer  {@link ComponentContainer} to get components if required
     * @param ignoreJS         boolean value to ignore the process of Java Script when processed once
     * @return {@link MappingProcessor} correct instance of the MappingProcessor interface
     */
    public MappingProcessor lookup(String placeholder, MappingManager mappingManager, ComponentContainer componentContainer, boolean ignoreJS) {
        try {
            LOGGER.debug("Lookup started for: {}", placeholder);
            // Checked before any script handling, so a jqlcount placeholder is never scanned for
            // inline scripts, even when ignoreJS is false.
            if (placeholder.startsWith("${jqlcount")) {
                return new JqlCountMappingProcessor(placeholder, mappingManager, componentContainer);
            } else if (!ignoreJS) {
                if (placeholder.startsWith(XporterMacroPatternConstants.PALCE_HOLDER_JAVASCRIPT_START_PATTERN)) {
                    return new JavascriptMappingProcessor(placeholder, mappingManager, componentContainer);
                } else {
                    // Finds the first inline %{...} script anywhere in the placeholder; the
                    // non-capturing group lets one level of nested braces sit inside it, so
                    // %{a{b}c} is taken whole instead of stopping at the first closing brace.
                    Matcher jsMatcher = Pattern.compile("%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)}").matcher(placeholder);
                    if (jsMatcher.find()) {
                        // The script result is spliced into the text and the whole lookup runs
                        // again, so every inline script is resolved one by one before any other
                        // processor is chosen. Each pass removes one match; text that keeps
                        // producing new %{...} from its own results would keep recursing.
                        return lookup(placeholder.replace(jsMatcher.group(0), new JavascriptMappingProcessor(jsMatcher.group(0), mappingManager, componentContainer).resolve().toString()),
                                mappingManager, componentContainer, false);
                    }
                }
            }

            // Checked only after inline scripts are resolved, so script output can feed a set
            // call.
            if (placeholder.startsWith("${set(")) {
                return new SetFunctionMappingProcessor(placeholder, mappingManager, componentContainer);
            }

            // A null result means no function suffix was recognised; the plain multi-field
            // processor is then the fallback for every other placeholder.
            FunctionField functionField = XporterBuilderUtils.getFunction(placeholder);
            if (functionField != null) {
                // The result can still be null when the function name is not one of the nine
                // handled below, so callers of lookup must allow a null processor.
                return functionLookup(placeholder, mappingManager, componentContainer, functionField);
            }

            return new MultiMappingProcessor(placeholder, mappingManager, componentContainer);
        } finally {
            LOGGER.debug("Lookup finished for: {}", placeholder);
        }
    }

    /**
     * Picks the processor by exact, case-sensitive comparison of the function name with the
     * constants in FunctionField; an unknown name returns null.
     */
    private MappingProcessor functionLookup(String placeholder, MappingManager mappingManager, ComponentContainer componentContainer, FunctionField functionField) {
        if (FunctionField.WIKI_FUNCTION.equals(functionField.getFunctionName())) {
            return new WikiMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.HTML_FUNCTION.equals(functionField.getFunctionName())) {
            return new HtmlMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.DATEFORMAT_FUNCTION.equals(functionField.getFunctionName())) {
            return new DateFormatMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.ESCAPE_FUNCTION.equals(functionField.getFunctionName())) {
            return new EscapeMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.FULLNAME_FUNCTION.equals(functionField.getFunctionName())) {
            return new FullNameMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.EMAILADDRESS_FUNCTION.equals(functionField.getFunctionName())) {
            return new EmailAddressMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.NUMBERFORMAT_FUNCTION.equals(functionField.getFunctionName())) {
            return new NumberFormatMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.DURATION_FUNCTION.equals(functionField.getFunctionName())) {
            return new DurationFormatMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else if (FunctionField.FILTER_FUNCTION.equals(functionField.getFunctionName())) {
            return new FilterMappingProcessor(placeholder, mappingManager, componentContainer, functionField);
        } else {
            return null;
        }
    }

}
