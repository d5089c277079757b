/*
 * Base processor for a placeholder found in a worksheet cell: it keeps the placeholder, sheet,
 * cell, components and lookup, and subclasses override execute and getValue. resolve returns
 * getValue, which asks the mapping processor lookup for the placeholder and falls back to an empty
 * string. setValue writes a result into the cell by replacing the placeholder inside the cell's
 * formula or text. processField and resolveField render texts holding several placeholders by
 * resolving each match and substituting it in turn.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SecurityUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the general case of a placeholder in a worksheet cell.
 */
public class GenericFieldProcessor implements FieldProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(GenericFieldProcessor.class);

    /**
     * The exact text that setValue searches for in the cell when it substitutes the result.
     */
    private String placeholder;
    private Worksheet sheet;
    private Cell cell;
    private ComponentContainer componentContainer;
    private MappingManager mappingManager;
    private MappingProcessorLookup mappingProcessorLookup;

    /**
     * Instantiates a simple generic field to be treated in a single process
     *
     * @param placeholder the text to be analyzed
     * @param sheet the worksheet containing the cell
     * @param cell the cell where the results should go
     * @param componentContainer collection of the components to be used
     * @param mappingManager the manager providing the values of the fields
     * @param mappingProcessorLookup the lookup of the mapping processors
     */
    public GenericFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer,
                                 MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup) {
        this.placeholder = placeholder;
        this.sheet = sheet;
        this.cell = cell;
        this.componentContainer = componentContainer;
        this.mappingManager = mappingManager;
        this.mappingProcessorLookup = mappingProcessorLookup;
    }

    /**
     * The base class writes nothing; subclasses supply the work.
     */
    @Override
    public void execute() throws InvalidFilterException {
        //Method intentionally empty
    }

    protected boolean isValidPlaceHolder() {
        return XporterBuilderUtils.isValidPlaceholder(getPlaceholder());
    }

    protected void setValue(Cell cell, Object value) {
        if (cell != null) {
            String cellValue;
            // Formula cells are edited through their formula text and other cells through their
            // string value, so the placeholder is replaced in whichever form the cell holds.
            if (cell.isFormula()) {
                cellValue = cell.getFormula();
            } else {
                cellValue = cell.getStringValue();
            }

            // Only the first literal occurrence is replaced; Pattern.quote and quoteReplacement
            // stop regex characters in the placeholder, or '$' and '\' in the value, from being
            // interpreted.
            String finalValue = cellValue.replaceFirst(Pattern.quote(getPlaceholder()), Matcher.quoteReplacement(value.toString()));
            // When the cell began with the placeholder, and the result starts with one of
            // SecurityUtils.functionCharacters and isParsable rejects it, a leading apostrophe is
            // added so the text is stored as a literal.
            if (cellValue.startsWith(placeholder) && !finalValue.trim().isEmpty() && SecurityUtils.functionCharacters.contains(finalValue.trim().charAt(0))
                    && !SecurityUtils.isParsable(finalValue)) {
                finalValue = "'" + finalValue;
            }

            if (cell.isFormula()) {
                cell.setFormula(finalValue);
            } else {
                cell.setValue(finalValue);
                // For CSV output, if the cell no longer reports the leading apostrophe after being
                // set, the text is written again with one more apostrophe in front.
                if (componentContainer.isOutputCsv() && finalValue.startsWith("'") && !cell.getStringValue().startsWith("'")) {
                    cell.setValue("'" + finalValue);
                }
            }
        }
    }

    /**
     * Process the placeholders present in the given field and replaces each of them with its own
     * resolved value
     *
     * @param fieldValue the text containing the placeholders
     *
     * @return String
     */
    public String processField(String fieldValue) {

        String newValue = fieldValue;
        // Each match is replaced with the resolved value of the matched field.
        Matcher fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.FIELD_PATTERN).matcher(fieldValue);
        // Matches are found in the original fieldValue, so substitutions in newValue cannot shift
        // or create matches. A match that resolves to null is left as written. Because replaceAll
        // swaps every occurrence, a repeated placeholder is fully replaced on its first match.
        while (fieldsMatcher.find()) {
            Object value;
            try {
                value = mappingProcessorLookup
                        .lookup(fieldsMatcher.group(),
                                getMappingManager(),
                                getComponentContainer())
                        .resolve();
            } catch (InvalidFilterException e) {
                // An invalid filter replaces the field with an empty string.
                LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                value = "";
            }
            if (value != null) {
                newValue = newValue.replaceAll(Pattern.quote(fieldsMatcher.group()), Matcher.quoteReplacement(value.toString()));
            }
        }
        return newValue;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public Worksheet getSheet() {
        return sheet;
    }

    public Cell getCell() {
        return cell;
    }

    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    public MappingManager getMappingManager() {
        return mappingManager;
    }

    @Override
    public Object resolve() {
        return getValue();
    }

    /**
     * Null results and invalid filters both become an empty string, so the value returned here is
     * never null.
     */
    protected Object getValue() {
        try {
            Object placeHolderValue = getMappingProcessorLookup()
                    .lookup(getPlaceholder(),
                            getMappingManager(),
                            getComponentContainer())
                    .resolve();
            if (placeHolderValue != null) {
                return placeHolderValue;
            }
            return "";
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            return "";
        }
    }

    /**
     * Counts matches of FIELD_PATTERN first to choose between one processor for the whole text and
     * one processor per macro match.
     */
    protected Object resolveField(String placeholder, boolean ignoreJS) {
        String renderResult = placeholder;
        ProcessorLookup processorLookup = new ProcessorLookup();
        FieldProcessor processor = null;
        Matcher fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.FIELD_PATTERN).matcher(placeholder);
        int count = 0;
        while (fieldsMatcher.find()) {
            ++count;
        }
        // is only a single field
        if (count == 1 && placeholder.startsWith("${") && placeholder.endsWith("}")) {
            FunctionField f = XporterBuilderUtils.getFunction(placeholder);
            // Function placeholders get a processor chosen by ProcessorLookup with the ignoreJS
            // flag; plain ones get a SingleFieldProcessor with no function.
            if (f != null) {
                processor = processorLookup.lookup(placeholder,
                        sheet, cell, componentContainer, getMappingManager(), ignoreJS, null);
            } else {
                processor = new SingleFieldProcessor(placeholder, sheet, cell,
                        componentContainer, this.getMappingManager(), mappingProcessorLookup, null);
            }
            renderResult = renderResult.replaceFirst(Pattern.quote(placeholder), Matcher.quoteReplacement(processor.resolve().toString()));
        } else {
            // If nothing matches the macro pattern, the text is returned unchanged.
            fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS).matcher(placeholder);

            // Each macro match is resolved by its own processor and replaces the first occurrence
            // of its text, so identical macros are consumed left to right and each is resolved
            // separately.
            while (fieldsMatcher.find()) {
                processor = processorLookup.lookup(fieldsMatcher.group(), sheet, cell, componentContainer, getMappingManager(), ignoreJS, null);
                renderResult = renderResult.replaceFirst(Pattern.quote(fieldsMatcher.group()), Matcher.quoteReplacement(processor.resolve().toString()));
            }
        }

        return renderResult;
    }

    /**
     * Resolves with ignoreJS set to false.
     */
    protected Object resolveField(String placeholder) {
        return resolveField(placeholder, false);
    }


    public MappingProcessorLookup getMappingProcessorLookup() {
        return mappingProcessorLookup;
    }
}
