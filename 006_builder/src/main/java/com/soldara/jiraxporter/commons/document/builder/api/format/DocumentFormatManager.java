package com.soldara.jiraxporter.commons.document.builder.api.format;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;

import java.util.List;
import java.util.Map;

/**
 * Knows the template and output formats and how they map to the save formats of the document
 * libraries.
 */
public interface DocumentFormatManager {

    /**
     * The output formats available for each template format, keyed by template format name.
     */
    Map<String, List<XporterOutputFormat>> loadFormatConfig();

    OutputFormatType[] getOutputFormats();

    List<String> getOutputFormatsValues();

    /**
     * The numeric save format of the document library for the given formats.
     */
    int getSaveFormat(InputFormatType inputFormat, OutputFormatType outputFormat) throws UnknownFormatException;

    /**
     * The file format the build ends in for this pair of template and output format.
     */
    FormatType getFinalFormat(InputFormatType inputFormat, OutputFormatType outputFormat) throws UnknownFormatException;

    String getContentType(String formatType, String templateExtension, String encodingProperties);

    String getContentType(String formatType, String templateExtension);
}
