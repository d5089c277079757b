/*
 * Reads property macros written in a cell and stores each one as a key/value pair in the component
 * container's properties, leaving the cell with only the text around the macros.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyFieldProcessor extends GenericFieldProcessor {

    public PropertyFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup) {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    }

    @Override
    public void execute() {
        Matcher matcher = Pattern.compile(XporterMacroPatternConstants.PROP_MACRO_CONST).matcher(getPlaceholder());
        String newCellValue = getPlaceholder();

        // Groups 1 and 2 of each match are trimmed into key and value, and the literal macro text
        // is then removed once from the cell text; a failure on one match is logged and the loop
        // goes on to the next.
        while (matcher.find()) {
            try {
                getComponentContainer().getProperties().put(matcher.group(1).trim(), matcher.group(2).trim());
                newCellValue = newCellValue.replaceFirst(Pattern.quote(matcher.group(0)), "");
            } catch (Exception e) {
                LOGGER.error("Unable to read Xporter Property from template.", e);
            }
        }
        // This is written once after the loop, so a cell made only of macros ends up empty.
        getCell().setValue(newCellValue);
    }
}
