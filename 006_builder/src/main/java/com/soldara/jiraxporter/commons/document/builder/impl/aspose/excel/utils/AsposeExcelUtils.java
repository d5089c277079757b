package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.DocumentProperty;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.BasicMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workbook helpers of the cells builder.
 */
public final class AsposeExcelUtils {

    /**
     * Failures to resolve a document property are logged here and do not stop the build.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsposeExcelUtils.class);

    private AsposeExcelUtils() {
    }

    /**
     * The distinct mappings written in the cells of every sheet, in order of appearance: as written
     * ("${Key}") when withPlaceholders is set, else their field names ("Key").
     */
    public static List<String> getUsedMappings(Workbook workbook, boolean withPlaceholders) {
        List<String> mappings = new ArrayList<>();
        // Compiled on each call, since the pattern comes from a shared constant.
        Pattern fieldPattern = Pattern.compile(XporterMacroPatternConstants.FIELD_PATTERN);
        for (Worksheet worksheet : workbook.getWorksheets()) {
            Cells cells = worksheet.getCells();
            for (int row = 0; row <= cells.getMaxRow(); row++) {
                for (int column = 0; column <= cells.getMaxColumn(); column++) {
                    Cell cell = cells.get(row, column);
                    // Cells with no value hold no mapping and are skipped.
                    if (cell == null || cell.getValue() == null) {
                        continue;
                    }
                    Matcher matcher = fieldPattern.matcher(cell.getStringValue());
                    while (matcher.find()) {
                        // A cell such as "${A} and ${B}" adds both mappings, in the order they are
                        // written.
                        String mapping = withPlaceholders ? matcher.group() : XporterBuilderUtils.getFieldName(matcher.group());
                        // Checking the list keeps one entry per mapping across all sheets and
                        // keeps the order of first appearance.
                        if (!mappings.contains(mapping)) {
                            mappings.add(mapping);
                        }
                    }
                }
            }
        }
        return mappings;
    }

    /**
     * Resolves the mappings written in the built-in document properties (title, subject, ...).
     */
    public static void resolveProperties(Workbook workbook, Map<String, Object> data,
            ComponentContainer componentContainer) {
        // Only properties whose text holds "${" or "%{" are resolved. A null value reads as
        // "null", so it is left as it is.
        for (DocumentProperty property : workbook.getBuiltInDocumentProperties()) {
            String value = String.valueOf(property.getValue());
            if (!value.contains("${") && !value.contains("%{")) {
                continue;
            }
            try {
                // Each property gets its own manager over the same data, with an empty map of
                // local variables.
                MappingManager mappingManager = new MappingManager(data, new HashMap<>());
                property.setValue(new BasicMappingProcessor(value, mappingManager, componentContainer)
                        .preResolve(value).toString());
            } catch (Exception e) {
                LOGGER.error("Unable to resolve the document property {}", property.getName(), e);
            }
        }
    }
}
