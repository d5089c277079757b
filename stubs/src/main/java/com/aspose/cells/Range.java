// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A block of cells: first row and column, and its size. */
public class Range implements Iterable<Cell> {
    private final Worksheet sheet;
    private final int firstRow;
    private final int firstColumn;
    private final int rowCount;
    private final int columnCount;

    Range(Worksheet sheet, int firstRow, int firstColumn, int rowCount, int columnCount) {
        this.sheet = sheet;
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public int getFirstRow() { return firstRow; }
    public int getFirstColumn() { return firstColumn; }
    public int getRowCount() { return rowCount; }
    public int getColumnCount() { return columnCount; }
    public int getCellCount() { return rowCount * columnCount; }

    public Cell get(int row, int column) {
        return new Cell(sheet, firstRow + row, firstColumn + column);
    }

    public String getRefersTo() {
        return "='" + sheet.getName() + "'!" + address().formatAsString();
    }

    private CellRangeAddress address() {
        return new CellRangeAddress(firstRow, firstRow + rowCount - 1, firstColumn, firstColumn + columnCount - 1);
    }

    public void merge() {
        if (getCellCount() > 1) {
            unMerge();
            sheet.getPoiSheet().addMergedRegion(address());
        }
    }

    public void unMerge() {
        XSSFSheet poi = sheet.getPoiSheet();
        CellRangeAddress own = address();
        for (int i = poi.getNumMergedRegions() - 1; i >= 0; i--) {
            if (poi.getMergedRegion(i).intersects(own)) {
                poi.removeMergedRegion(i);
            }
        }
    }

    /** Copies the values, formulas and styles of {@code source}; blanks are skipped when the options say so. */
    public void copy(Range source, PasteOptions options) {
        // The paste type is ignored, unlike Aspose.Cells, which uses it to limit what is pasted.
        boolean sameBook = source.sheet.getWorkbook() == sheet.getWorkbook();
        for (int r = 0; r < Math.min(rowCount, source.rowCount); r++) {
            for (int c = 0; c < Math.min(columnCount, source.columnCount); c++) {
                Cell from = source.get(r, c);
                if (options.getSkipBlanks() && from.getValue() == null) {
                    continue;
                }
                get(r, c).copyFrom(from, sameBook);
            }
        }
        XSSFSheet src = source.sheet.getPoiSheet();
        for (int i = 0; i < src.getNumMergedRegions(); i++) {
            CellRangeAddress m = src.getMergedRegion(i);
            if (m.getFirstRow() >= source.firstRow && m.getLastRow() < source.firstRow + source.rowCount
                    && m.getFirstColumn() >= source.firstColumn
                    && m.getLastColumn() < source.firstColumn + source.columnCount) {
                new Range(sheet, firstRow + m.getFirstRow() - source.firstRow,
                        firstColumn + m.getFirstColumn() - source.firstColumn,
                        m.getLastRow() - m.getFirstRow() + 1, m.getLastColumn() - m.getFirstColumn() + 1).merge();
            }
        }
    }

    /**
     * Other flags are ignored, unlike Aspose.Cells, which applies only the flagged attributes.
     */
    public void applyStyle(Style style, StyleFlag flag) {
        for (Cell cell : this) {
            if (flag.getAlignments()) {
                cell.applyAlignment(style.getHorizontalAlignment());
            } else {
                cell.setStyle(style);
            }
        }
    }

    @Override
    public Iterator<Cell> iterator() {
        List<Cell> list = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                list.add(get(r, c));
            }
        }
        return list.iterator();
    }
}
