/*
 * Fills an Aspose Cells worksheet with template data by finding marker text in its cells.
 * `process` takes one of two paths. If any string cell contains "&{for", it walks every cell row
 * by row, passing each non-blank cell to `AsCellProcessor` and moving its own loop bounds as rows
 * are deleted or zones grow. Otherwise it wraps the whole sheet in one `StaticZone` for
 * `StaticZoneProcessor`. The static helpers find the first "for" cell that matches a pattern and
 * then its matching end cell, tracking nested code blocks in a `CodeBlockFlowManager` and skipping
 * pivot-table bodies. For CSV output, rows whose first cell holds a block marker are merged across
 * the sheet width before any processing.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.PivotTable;
import com.aspose.cells.PivotTableCollection;
import com.aspose.cells.Range;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.utils.CodeBlock;
import com.soldara.jiraxporter.commons.document.builder.api.utils.CodeBlockConfigManager;
import com.soldara.jiraxporter.commons.document.builder.api.utils.CodeBlockFlowManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.DynamicZonesManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.StaticZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.AsCellProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.DynamicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.StaticZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Converts a worksheet and processes every possible Document Builder item in it
 */
public class AsposeWorksheetConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsposeWorksheetConverter.class);

    /**
     * Template data. `process` may replace it with a wrapper map, and the wrapper then stays in
     * place for any later call on the same converter.
     */
    private Map<String, Object> data;

    private ComponentContainer componentContainer;

    public AsposeWorksheetConverter(Map<String, Object> data, ComponentContainer componentContainer) {
        this.data = data;
        this.componentContainer = componentContainer;
    }

    /**
     * Returns the first cell at or after `startRow` whose text matches `forStatementPattern`, or
     * null if there is none; `startColumn` applies to every row scanned, not only the first. The
     * zone's right edge is `currCol` plus the merged column count, so a cell at column 2 merged
     * across 3 columns gives an end column of 5, and an unmerged cell gives 2. The zone is then
     * closed by the end-block search.
     */
    public static DynamicZone retrieveDynamicZone(Worksheet sheet, int startRow, int startColumn,
            String forStatementPattern, String endFor) {

        LOGGER.debug("retrieveDynamicZone");
        Matcher matcher = null;
        DynamicZonesManager dzManager = new DynamicZonesManager();
        for (int currRow = startRow; currRow < sheet.getCells().getMaxDisplayRange().getRowCount(); currRow++) {
            for (int currCol = startColumn; currCol < sheet.getCells().getMaxDisplayRange()
                    .getColumnCount(); currCol++) {
                Cell cell = sheet.getCells().get(currRow, currCol);
                if (cell.getValue() != null) {
                    String cellValue = cell.getValue().toString();
                    // The pattern is recompiled for every non-null cell.
                    matcher = Pattern.compile(forStatementPattern).matcher(cellValue);
                    if (matcher.find()) {
                        IterationMode iterationMode = IterationMode
                                .getEnum(XporterBuilderUtils.getAttributeValue("mode",
                                        cellValue, false));
                        if (!dzManager.inside(currCol, currRow)) {
                            DynamicZone dynamicZone = new DynamicZone(currCol, currRow,
                                    (cell.isMerged()) ? currCol + cell.getMergedRange().getColumnCount() : currCol,
                                    iterationMode, cellValue);
                            findEndCodeBlock(sheet, dynamicZone, forStatementPattern, endFor);
                            return dynamicZone;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the rows below the zone's start row until a matching end cell closes the zone; if none
     * is found, the zone is left open. A one-column zone checks only column `xi`, while a wider
     * zone checks columns `xi` up to `xf - 1`. One flow manager is shared by every cell scanned,
     * so block nesting carries across rows.
     */
    public static void findEndCodeBlock(Worksheet sheet, Zone zone, String forPattern, String endLoppValue) {
        CodeBlockFlowManager codeBlockFlowManager = new CodeBlockFlowManager();
        LOGGER.debug("findEndLoop");
        boolean foundEnd = false;
        for (int currRow = zone.getYi() + 1; currRow < sheet.getCells().getMaxDisplayRange().getRowCount()
                && !foundEnd; currRow++) {
            if (zone.getXi() == zone.getXf()) {
                foundEnd = findEndCodeBlock(sheet, zone, codeBlockFlowManager, currRow, zone.getXi(), endLoppValue);
            } else {
                // The loop body is empty: the update clause checks the cell and then advances
                // `currCol`, and the condition stops at the first match.
                for (int currCol = zone.getXi(); currCol < zone.getXf()
                        && !foundEnd; foundEnd = findEndCodeBlock(sheet, zone, codeBlockFlowManager, currRow, currCol++,
                                endLoppValue)) {
                }
            }
        }
    }

    /**
     * Cells inside a pivot table's data body are skipped. A known code block found between the
     * start and the end pushes one nesting level. The zone closes only on an end cell equal to
     * `endLoppValue` while no level is open; any other end cell pops one level, so an inner
     * block's end is used up before the outer end can close the zone.
     */
    private static boolean findEndCodeBlock(Worksheet sheet, Zone zone, CodeBlockFlowManager codeBlockFlowManager,
            int currRow, int currColumn, String endLoppValue) {
        CodeBlockConfigManager cBlockConfigManager = CodeBlockConfigManager.getInstance();
        Cell cell = sheet.getCells().get(currRow, currColumn);

        if (cell.getValue() != null && !isInsidePivotTable(sheet, cell)) {
            String cellValue = cell.getStringValue().trim();
            CodeBlock currCodeBlock = cBlockConfigManager.codeBlockLookUp(cellValue);
            if (currCodeBlock != null) {
                codeBlockFlowManager.addCodeBlock(currCodeBlock);
            }
            if (cBlockConfigManager.isEndBlock(cellValue) && endLoppValue.equals(cellValue)
                    && codeBlockFlowManager.isEmpty()) {
                    zone.close(currRow);
                    return true;
            }
            if (cBlockConfigManager.isEndBlock(cellValue)) {
                codeBlockFlowManager.removeCodeBlock();
            }
        }
        return false;
    }

    /**
     * Rows are tested against each pivot table's data-body range and columns against its
     * `TableRange1`. The method returns at the first pivot table that contains the cell, and
     * returns false when the sheet has no pivot tables.
     */
    public static boolean isInsidePivotTable(Worksheet sheet, Cell cell) {
        PivotTableCollection pivotTablesColl = sheet.getPivotTables();
        PivotTable pivotTable = null;
        boolean isInside = false;
        for (Iterator iterator = pivotTablesColl.iterator(); iterator.hasNext();) {
            pivotTable = (PivotTable) iterator.next();
            if (cell.getRow() >= pivotTable.getDataBodyRange().StartRow
                    && cell.getRow() <= pivotTable.getDataBodyRange().EndRow
                    && cell.getColumn() >= pivotTable.getTableRange1().StartColumn
                    && cell.getColumn() <= pivotTable.getTableRange1().EndColumn) {
                isInside = true;
            }
            if (isInside) {
                return isInside;
            }
        }
        return isInside;
    }

    /*
     * Return true if there is at least one cell containing iterations
     */
    public static boolean hasStaticIterations(Range range) {
        // Only String-typed values are checked, and the test is a plain substring match on
        // "&{for".
        for (int i = 0; i < range.getRowCount(); i++) {
            for (int j = 0; j < range.getColumnCount(); j++) {
                Cell cell = range.get(i, j);
                if (cell.getValue() != null && cell.getValue() instanceof String) {
                    String cellValue = cell.getValue().toString();
                    if (cellValue.contains("&{for"))
                        return true;
                }

            }

        }

        return false;
    }

    /*
     * Generates the document based on a template, injecting all the required data in it
     */
    public void process(Worksheet currWorksheet, ProcessParameters processparameters, OutputFormatType outputFormat)
            throws ProcessException {

        LOGGER.info("Starting process Worksheet: {}", currWorksheet.getName());

        // The range is read once, so later row deletions do not change `curRange`; only the local
        // bound variables follow them.
        Range curRange = currWorksheet.getCells().getMaxDisplayRange();
        Cells cells = currWorksheet.getCells();

        LOGGER.info("Starting process zones.");

        if (outputFormat == OutputFormatType.CSV) {
            mergeCsvCells(currWorksheet, curRange, cells);
        }

        // One map is shared by the global mapping and every cell processor, so a variable set in
        // an earlier cell can be seen by later cells.
        Map<String, Object> sharedVariables = new HashMap(2);
        MappingManager globalMapping = new MappingManager(data, sharedVariables);

        Zone currZone = null;
        if (hasStaticIterations(curRange)) {

            componentContainer.getExportProgressManager()
                    .isStillRunning(processparameters.getExportProgressInfo().getProcessId());

            int lastRowIndex = curRange.getRowCount();
            int lastColIndex = curRange.getColumnCount();

            // `data` must be non-empty, or `next()` throws `NoSuchElementException`. When the
            // first entry's value is not a `List`, the whole map becomes the single element of a
            // list stored under "Issues".
            if (!(data.entrySet().iterator().next().getValue() instanceof List)) {
                List<Map<String, Object>> listContext = new ArrayList<Map<String, Object>>();
                listContext.add(data);
                data = new HashMap<String, Object>();
                data.put("Issues", listContext);
            }

            ExportProgressInfo epi = processparameters.getExportProgressInfo();
            // For example, 10 rows by 5 columns gives a maximum progress of 50, which is
            // recomputed whenever the bounds grow.
            epi.setMaxProgress(lastRowIndex * lastColIndex);
            for (int i = 0; i < lastRowIndex; i++) {
                for (int j = 0; j < lastColIndex; j++) {
                    Cell currCell = cells.get(i, j);
                    String cellValue = currCell.getStringValue();
                    // Blank and whitespace-only cells are skipped, but progress is still reported
                    // for them.
                    if (cellValue != null && !"".equals(cellValue.trim())) {

                        // `currZone` is always null on this path.
                        AsCellProcessor asCellProcessor = new AsCellProcessor(globalMapping, data, data, sharedVariables,
                                currCell, i, j, processparameters, data);

                        try {
                            ZoneProcessed processedZone = asCellProcessor.process(currWorksheet, componentContainer,
                                    currZone);

                            // A zone to ignore is removed from the current cell through
                            // `totalRows` rows below and `addedColumns` columns to the right.
                            if (processedZone.isToIgnore()) {
                                cells.deleteRange(currCell.getRow(), currCell.getColumn(),
                                        currCell.getRow() + processedZone.getTotalRows(),
                                        currCell.getColumn() + processedZone.getAddedColumns(),
                                        2);
                            } else if (cellValue.matches(XporterMacroPatternConstants.SET_MACRO_CONST)) {
                                // if cells contain macro for sharedVariable, it will be removed after been read
                                currWorksheet.getCells().deleteRow(currCell.getRow());
                                i--; // decrement row index after removal to avoid non-processed cells
                                lastRowIndex--;
                                // Setting `j` to the original range's cell count, which is
                                // normally past the column bound, ends this row's column loop;
                                // with `i` decremented, the row that moved up is scanned again
                                // from column 0.
                                j = curRange.getCellCount();

                            } else if (cellValue.matches(XporterMacroPatternConstants.PROP_MACRO_CONST)
                                    && currWorksheet.getCells().getRows().get(currCell.getRow()).isBlank()) {
                                // The row is deleted only if processing the property macro left it
                                // blank.
                                currWorksheet.getCells().deleteRow(currCell.getRow());
                                lastRowIndex--;
                                // `j` becomes 0 after the loop increment, so the row that moved
                                // into index `i` is scanned from its first column without changing
                                // `i`.
                                j = -1;
                            } else {
                                // Rows and columns added by the processor widen the scan, so the
                                // new cells are visited too.
                                lastRowIndex += processedZone.getTotalRows();
                                lastColIndex += processedZone.getAddedColumns();
                                epi.setMaxProgress(lastRowIndex * lastColIndex);
                            }
                        }

                        catch (XporterInterruptException ex) {
                            // An interrupt is rethrown so the export stops. Any other exception is
                            // only logged, and the scan goes on with the next cell.
                            throw ex;
                        } catch (Exception ex) {
                            LOGGER.error("An error occurred processing the static zone", ex);
                        }
                    }
                    // Progress is reported as the product `i * j`.
                    epi.setCurrentProgress((i * j), componentContainer.getExportProgressManager());
                }
            }
        } else {
            // The zone starts at row 0, column 0 and spans the used column count. It is closed at
            // the last row index, which is the row count minus one.
            currZone = new StaticZone(0, 0, currWorksheet.getCells().getMaxDisplayRange().getColumnCount(), null);
            LOGGER.debug("Processing zone: {}", currZone);
            currZone.close(currWorksheet.getCells().getRows().getCount() - 1);
            ZoneProcessor zoneReplacer = StaticZoneProcessor.createMainStaticProcessor(currWorksheet,
                    currZone, data, componentContainer, sharedVariables, data, processparameters, false);

            try {
                zoneReplacer.process();
            } catch (XporterInterruptException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("An error occurred processing the static zone", ex);
            }
        }
    }

    /**
     * Only column 0 of each row is checked, for "#{for", "#{if", "#{end}", "&{for issues" or
     * "&{end}". A matching row is merged over the original range's full width.
     */
    private void mergeCsvCells(Worksheet currWorksheet, Range curRange, Cells cells) {
        int lastRowIndex = curRange.getRowCount();
        for (int i = 0; i < lastRowIndex; i++) {
            Cell currCell = cells.get(i, 0);
            String cellValue = currCell.getStringValue();
            // Check in each line if it contains a block command
            boolean checkHashtag = cellValue.contains("#{for")
                    || cellValue.contains("#{end}");

            boolean checkIfPrefixHashtagTerminator = cellValue
                    .contains("#{if")
                    || cellValue.contains("#{end}");
            if (checkHashtag || checkIfPrefixHashtagTerminator ||
                    cellValue.contains("&{for issues")
                    || cellValue.contains("&{end}")) {

                // The range begins at row i and column 0 and is one row high, so it merges only
                // row i across every column.
                Range range = currWorksheet.getCells().createRange(i, 0, 1,
                        curRange.getColumnCount());

                // Merge all cells inside range
                range.merge();
            }

        }
    }
}
