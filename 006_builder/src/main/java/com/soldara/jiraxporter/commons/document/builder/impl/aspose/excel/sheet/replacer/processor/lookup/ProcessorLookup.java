/*
 * Chooses which FieldProcessor handles a placeholder found in a worksheet cell. The checks run in
 * a fixed order and the first match wins: link, QR code placeholder, any other placeholder in a
 * cell containing a QR code, single image, image lists and attachments, wiki or html functions,
 * duration formatting, and finally the general MultiFieldProcessor. Each call builds a new
 * MappingProcessorLookup that the chosen processor receives, and processedZone reaches only the
 * images and html or wiki processors.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.DurationFormatFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.HtmlWikiFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.ImageFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.ImagesFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.JavascriptMappingFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.LinkFunctionFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.MultiFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.QrCodeFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.SingleFieldProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorLookup {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessorLookup.class);

    /**
     * Shorthand that calls the full lookup with ignoreJS set to false.
     */
    public FieldProcessor lookup(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, ZoneProcessed processedZone) {
         return lookup(placeholder, sheet, cell, componentContainer, mappingManager, false, processedZone);
    }

    public FieldProcessor lookup(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, boolean ignoreJS, ZoneProcessed processedZone) {
        try {
            MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
            //check for special mappings
            if (placeholder.startsWith("${link:")) {
                return new LinkFunctionFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
            } else if (placeholder.startsWith("${qrcode(")) {
                return new QrCodeFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
            } else if (cell.getValue().toString().contains("${qrcode(")) {
                return new SingleFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, null);
            } else if (placeholder.startsWith("!{")) {
                // Placeholders starting with !{ are handled as a single image.
                return new ImageFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
            } else if (placeholder.matches("\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
                    || placeholder.matches("\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
                    || placeholder.matches("\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
                    || placeholder.matches("\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")) {
                // The four patterns accept names ending in Images, .Image, Evidences[...].Evidence
                // or Attachments[...].Attachment, followed by any number of numeric |maxwidth=,
                // |maxheight=, |width= or |height= options or |sortby= with name or date in either
                // first-letter case; ${Images|maxwidth=200|sortby=Date} matches, while
                // ${Images|scale=2} does not.
                return new ImagesFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, processedZone);
            } else {

                // Only placeholders that passed every earlier check are parsed as functions; a
                // null result sends them straight to the general processor.
                FunctionField functionField = XporterBuilderUtils.getFunction(placeholder);

                if (functionField != null &&
                    (("wiki").equals(functionField.getFunctionName()) || ("html").equals(functionField.getFunctionName()))) {

                    // A wiki or html function whose field name starts with ${%{ goes to the
                    // JavaScript mapping processor, which, unlike the html or wiki one, receives
                    // no zone.
                    if (functionField.getFieldName().startsWith("${%{")) {
                        return new JavascriptMappingFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
                    }
                    return new HtmlWikiFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField, processedZone);
                } else if (functionField != null && ("durationformat").equals(functionField.getFunctionName())) {
                    return new DurationFormatFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
                }
                // Default for everything else, including functions other than wiki, html and
                // durationformat.
                return new MultiFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
            }
        } finally {
            // The finally block logs at debug level once per call, whether a processor is returned
            // or an exception escapes.
            LOGGER.debug("Lookup finished for: {}", placeholder);
        }
    }
}
