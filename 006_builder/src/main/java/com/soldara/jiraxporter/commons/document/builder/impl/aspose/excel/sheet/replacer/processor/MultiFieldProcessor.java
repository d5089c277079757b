/*
 * Fills a cell with the value mapped to one placeholder. execute asks a new MappingProcessorLookup
 * for the processor that handles the placeholder and writes whatever it resolves to the cell,
 * while resolve supplies the text form of the mapped field value.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiFieldProcessor extends GenericFieldProcessor {

    public MultiFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup) {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    }

    @Override
    public void execute() throws InvalidFilterException {
        Object value = "";
        // The finally block writes to the cell even when the filter fails, so the cell is set to
        // an empty string before the InvalidFilterException propagates to the caller.
        try {
            value = getMappingProcessorLookup().lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).resolve();
        } catch (InvalidFilterException e) {
            value = "";
            throw e;
        } finally {
            super.setValue(getCell(), value);
        }
    }

    @Override
    public Object resolve() {

        String cellValue = getPlaceholder();

        // The searched text is the placeholder itself, so the first-match replacement yields the
        // mapped value's toString, or an empty string when the value is null; quoting makes regex
        // characters and $ signs in either string count literally.
        Object placeHolderValue = getMappingManager().getValue(XporterBuilderUtils.getFieldName(getPlaceholder()));

        //placeholders inside #{break} or #{continue} cells resolve to an empty value
        return cellValue.replaceFirst(Pattern.quote(getPlaceholder()), Matcher.quoteReplacement(placeHolderValue != null && !cellValue.contains("#{break}") && !cellValue.contains("#{continue}") ? placeHolderValue.toString() : ""));
    }
}
