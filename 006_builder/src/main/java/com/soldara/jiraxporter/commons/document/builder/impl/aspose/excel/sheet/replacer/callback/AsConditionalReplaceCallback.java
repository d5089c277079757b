/*
 * Evaluates the condition of a conditional block in a sheet and then either keeps or drops the
 * rows between the block's first and last row. The processing macros in the condition text are
 * resolved through the mapping processor lookup, and the text is re-wrapped and evaluated. When
 * the condition holds, the inner rows go through a static zone processor with the inherited maps
 * and parameters, and then the opening and closing rows are deleted. When it fails, the whole
 * block is deleted. The returned ZoneProcessed carries the row-count change, which is negative
 * when rows are removed, and marks whether the block was removed.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.StaticZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.BasicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsConditionalReplaceCallback extends AsCodeBlockReplaceCallback implements AsCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsConditionalReplaceCallback.class);

    public AsConditionalReplaceCallback(final MappingManager mappingManager, final Map<String, Object> dataFromContext, final Map<String, Object> data,
            final Map<String, Object> sharedVariables, final ProcessParameters processParameters) {
        super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
    }

    @Override
    public ZoneProcessed process(final Worksheet sheet, final ComponentContainer componentContainer, final Zone zone)
            throws ProcessException {
        LOGGER.debug("Start processing Conditional Zone.");
        ZoneProcessed processedZone = buildConditionalZone(sheet, componentContainer, zone);
        LOGGER.debug("Conditional Zone processed.");
        return processedZone;
    }


    private ZoneProcessed buildConditionalZone(final Worksheet sheet, final ComponentContainer componentContainer,
            final Zone conditionalZone) throws ProcessException {
        // With null or empty parameters, this default result is returned and the sheet is left
        // untouched.
        ZoneProcessed zoneProcessed = ZoneProcessed.builder().build();
        if (conditionalZone.getParameters() != null) {
            if (conditionalZone.getParameters().length() > 0) {
                // This drops the first two characters and the last one of the parameters; "%{" and
                // "}" are put back after the macro loop, before evaluation.
                String ifClauseparam = conditionalZone.getParameters().substring(2, conditionalZone.getParameters().length() - 1);
                Matcher fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS)
                        .matcher(ifClauseparam);
                // This first pass only checks that at least one macro is present; the matcher is
                // rebuilt below to walk the matches.
                int count = 0;
                while (fieldsMatcher.find()) {
                    count++;
                }
                if (count > 0) {
                    String value = "";
                    MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();
                    fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(ifClauseparam);
                    while (fieldsMatcher.find()) {
                        try {
                            // A filter error resolves the macro to an empty string instead of
                            // aborting the block.
                            value = mappingProcessorLookup.lookup(fieldsMatcher.group(), getMappingManager(), componentContainer).resolve().toString();
                        } catch (InvalidFilterException e) {
                            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                            value = "";
                        }
                        // A value of "0" triggers a second lookup over the auxiliary macro
                        // pattern; if there are several auxiliary matches, the value of the last
                        // one is kept.
                        if (("0").equals(value)) {
                            Matcher auxMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS_AUX)
                                    .matcher(ifClauseparam);
                            count = 0;
                            while (auxMatcher.find()) {
                                count++;
                            }
                            if (count > 0) {
                                mappingProcessorLookup = new MappingProcessorLookup();
                                fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS_AUX)
                                        .matcher(ifClauseparam);
                                while (fieldsMatcher.find()) {
                                    try {
                                        value = mappingProcessorLookup.lookup(fieldsMatcher.group(), getMappingManager(), componentContainer).resolve().toString();
                                    } catch (InvalidFilterException e) {
                                        LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                                        value = "";
                                    }
                                }
                                // fieldsMatcher now refers to the auxiliary matcher, so after the
                                // reset it sits on the first auxiliary match. That match is the
                                // text that gets replaced, and the outer loop goes on scanning
                                // auxiliary matches.
                                fieldsMatcher.reset();
                                fieldsMatcher.find();
                            }
                        }
                        // Only the first occurrence of the matched text is replaced, and it is
                        // quoted so that regex characters in the macro or the value stay literal.
                        // The matcher keeps scanning the string it was built on, not the updated
                        // one.
                        ifClauseparam = ifClauseparam.replaceFirst(Pattern.quote(fieldsMatcher.group()), Matcher.quoteReplacement(value));
                    }
                }
                ifClauseparam = "%{" + ifClauseparam + "}";
                boolean validCondition = XporterBuilderUtils.evaluate(ifClauseparam, super.getMappingManager(), componentContainer);
                if (validCondition) {
                    // The result zone is the block without its first and last rows: with Yi=2 and
                    // Yf=6, it covers rows 3 to 5.
                    Zone conditionResultZone = new BasicZone(conditionalZone.getXi(), conditionalZone.getXf(),
                            conditionalZone.getYi() + 1, conditionalZone.getYf() - 1);
                    StaticZoneProcessor staticZoneProcessor = StaticZoneProcessor.createStaticInsideIterProcessor(sheet,
                            conditionResultZone, getDataFromContext(), componentContainer, getSharedVariables(), getMappingManager(), getData(),
                            getProcessParameters(), false);
                    ZoneProcessed staticProcessedZone = staticZoneProcessor.process();
                    // The opening and closing rows are deleted whether or not the inner content
                    // was kept.
                    removeHeaderFooter(sheet, conditionalZone, staticProcessedZone);
                    if (staticProcessedZone.isRemoved()) {
                        // When the inner content was removed, the two rows now at Yi are deleted
                        // as well, and the change is reported as minus the whole zone height.
                        zoneProcessed.setTotalRows(removeEmptyBlock(sheet, conditionalZone));
                        zoneProcessed.setRemoved(true);
                    } else {
                        // Two is subtracted for the deleted opening and closing rows, so a static
                        // totalRows of 3 is reported as 1.
                        zoneProcessed.setTotalRows(staticProcessedZone.getTotalRows() - 2);
                    }
                } else {
                    zoneProcessed.setTotalRows(removeBlock(sheet, conditionalZone));
                    zoneProcessed.setRemoved(true);
                }
            }
        }
        return zoneProcessed;
    }

    private int removeEmptyBlock(final Worksheet sheet, final Zone conditionalZone) {
        Cells cells = sheet.getCells();
        // The same index is deleted twice because the first delete moves the next row up into Yi.
        cells.deleteRow(conditionalZone.getYi());
        cells.deleteRow(conditionalZone.getYi());
        return -1 * conditionalZone.getHeight();
    }

    private void removeHeaderFooter(final Worksheet sheet, final Zone conditionalZone,
            final ZoneProcessed staticProcessedZone) {
        Cells cells = sheet.getCells();
        cells.deleteRow(conditionalZone.getYi());
        // Deleting the header shifts every row up by one, so the footer that was at Yf is found at
        // Yf - 1 plus the static result's totalRows; with Yf=6 and totalRows 2, row 7 is deleted.
        cells.deleteRow(conditionalZone.getYf() + staticProcessedZone.getTotalRows() - 1);
    }

    private int removeBlock(final Worksheet sheet, final Zone conditionalZone) {
        Cells cells = sheet.getCells();
        // This deletes height rows starting at Yi; with Yi=4 and height 5, rows 4 to 8 go and -5
        // is returned.
        cells.deleteRows(conditionalZone.getYi(), conditionalZone.getHeight());
        return -1 * conditionalZone.getHeight();
    }

}
