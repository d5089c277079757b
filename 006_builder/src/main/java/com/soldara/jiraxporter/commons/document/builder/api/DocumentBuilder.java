package com.soldara.jiraxporter.commons.document.builder.api;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;

import java.util.Map;

/**
 * Builds a document from a template and the mapped data.
 */
public interface DocumentBuilder {

    /**
     * Builds the document and returns its bytes in the output format.
     */
    byte[] convert(ProcessParameters processParameters) throws UnknownFormatException, XporterInterruptException;

    /**
     * The properties the template sets for the build.
     */
    Map<String, Object> getProperties();
}
