/*
 * Replaces placeholders in the cells of a sheet zone and copies a zone's rows to the space
 * directly below it. It also holds the maps and process parameters that code-block subclasses such
 * as the conditional callback pass on to nested zone processing. The pattern-based replaceAll
 * looks each placeholder up in the mapping manager and writes the result into the cell, while the
 * literal replaceAll rewrites text in place. Only sharedVariables is fixed at construction; the
 * data maps can be swapped through setters.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.PasteOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterRuntimeException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsCodeBlockReplaceCallback extends AsSingleFieldBaseReplaceCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsCodeBlockReplaceCallback.class);

    private final Map<String, Object> sharedVariables;
    private Map<String, Object> dataFromContext;
    private Map<String, Object> data;
    private ProcessParameters processParameters;

    public AsCodeBlockReplaceCallback(final MappingManager mappingManager, final Map<String, Object> dataFromContext, final Map<String, Object> data,
            final Map<String, Object> sharedVariables, final ProcessParameters processParameters) {
        super(mappingManager);
        this.dataFromContext = dataFromContext;
        this.data = data;
        this.sharedVariables = sharedVariables;
        this.processParameters = processParameters;
    }

    /**
     * Any cell whose string value contains a match for the pattern is replaced whole by the mapped
     * value, not just the matched part; empty and non-string cells are skipped.
     */
    @Override
    protected void replaceAll(final Worksheet sheet, final Zone zone, final MappingManager mappingManager, final Pattern pattern) {
        // Rows run from Yi to Yf and columns from Xi to Xf, both ends included. This is narrower
        // than the literal replaceAll below.
        for (int i = zone.getYi(); i <= zone.getYf(); i++) {
            for (int j = zone.getXi(); j <= zone.getXf(); j++) {
                Cell cell = sheet.getCells().get(i, j);
                if (cell.getValue() != null) {
                    if (cell.getValue() instanceof String) {
                        String cellsValue = ((String) cell.getValue());
                        Matcher matcher = pattern.matcher(cellsValue);
                        if (matcher.find()) {
                            // The key is the cell text without its first two characters and its
                            // last one, so "${Summary}" looks up "Summary". A null mapping becomes
                            // an empty string, so the placeholder text does not stay in the cell.
                            Object value = (mappingManager.getValue(cellsValue.substring(2, cellsValue.length() - 1)) != null)
                                    ? mappingManager.getValue(cellsValue.substring(2, cellsValue.length() - 1))
                                    : "";
                            cell.setValue(value);

                        }
                    }
                }
            }
        }
    }

    @Override
    protected void replaceAll(final Worksheet sheet, final Zone zone, final String oldValue,
            final String newValue) {
        // This loop starts one row above Yi, so the row before the zone is rewritten as well; with
        // Yi=4 and Yf=6, rows 3 to 6 are visited.
        for (int i = (zone.getYi() - 1); (i <= zone.getYf()); i++) {
            for (int j = zone.getXi(); (j <= zone.getXf()); j++) {
                Cell cell = sheet.getCells().get(i, j);
                if (cell.getValue() != null) {
                    if (cell.getValue() instanceof String) {
                        String cellsValue = ((String) cell.getValue());
                        // String.replaceAll treats oldValue as a regular expression and newValue
                        // as a replacement string, so characters such as '.', '$' or '\' in them
                        // carry regex meaning.
                        cell.setValue(cellsValue.replaceAll(oldValue, newValue));
                    }
                }
            }
        }
    }

    /**
     * The source block starts at row yi and column xi, takes the zone height as its row count and
     * xf as its column count. The target has the same size and sits directly below it, so with
     * yi=5 and height 3, rows 5-7 are copied to rows 8-10.
     */
    protected void copyTemplate(final Cells cells, final int yi, final int xi, final int xf, final Zone zone)
            throws XporterRuntimeException {
        Range rangeFrom = cells.createRange(yi, xi, zone.getHeight(), xf);
        Range rangeToInsert =
                cells.createRange(yi + zone.getHeight(), xi, rangeFrom.getRowCount(), rangeFrom.getColumnCount());
        PasteOptions opts = new PasteOptions();
        opts.setPasteType(0);
        // An IllegalArgumentException from the copy is only logged at debug level and the sheet is
        // left as it is; any other exception is wrapped in the runtime exception.
        try {
            rangeToInsert.copy(rangeFrom, opts);
        } catch (final IllegalArgumentException e) {
            LOGGER.debug("Error copying the templates.", e);
        } catch (Exception ex) {
            throw new XporterRuntimeException(ex);
        }
    }


    public Map<String, Object> getDataFromContext() {
        return dataFromContext;
    }

    public void setDataFromContext(final Map<String, Object> dataFromContext) {
        this.dataFromContext = dataFromContext;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(final Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getSharedVariables() {
        return sharedVariables;
    }

    public ProcessParameters getProcessParameters() {
        return processParameters;
    }
}
