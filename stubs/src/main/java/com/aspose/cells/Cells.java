// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import java.util.ArrayList;
import java.util.List;

/** The cells of a sheet; rows are inserted and deleted by shifting the POI rows. */
public class Cells {
    private final Worksheet sheet;
    private final XSSFSheet poi;

    Cells(Worksheet sheet) {
        this.sheet = sheet;
        this.poi = sheet.getPoiSheet();
    }

    Worksheet getSheet() {
        return sheet;
    }

    XSSFCell peek(int row, int column) {
        XSSFRow r = poi.getRow(row);
        return r == null ? null : r.getCell(column);
    }

    public Cell get(int row, int column) {
        return new Cell(sheet, row, column);
    }

    public Cell get(String name) {
        CellReference ref = new CellReference(name);
        return get(ref.getRow(), ref.getCol());
    }

    public int getMaxRow() {
        return poi.getLastRowNum();
    }

    public int getMaxColumn() {
        int max = -1;
        for (org.apache.poi.ss.usermodel.Row row : poi) {
            max = Math.max(max, row.getLastCellNum() - 1);
        }
        return max;
    }

    public int getMinColumn() {
        int min = Integer.MAX_VALUE;
        for (org.apache.poi.ss.usermodel.Row row : poi) {
            if (row.getFirstCellNum() >= 0) {
                min = Math.min(min, row.getFirstCellNum());
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    public RowCollection getRows() {
        return new RowCollection(this);
    }

    public ColumnCollection getColumns() {
        return new ColumnCollection(getMaxColumn() + 1);
    }

    public Range getMaxDisplayRange() {
        return new Range(sheet, 0, 0, getMaxRow() + 1, getMaxColumn() + 1);
    }

    public Range createRange(int firstRow, int firstColumn, int totalRows, int totalColumns) {
        return new Range(sheet, firstRow, firstColumn, totalRows, totalColumns);
    }

    public Range createRange(String upperLeftCell, String lowerRightCell) {
        CellReference a = new CellReference(upperLeftCell);
        CellReference b = new CellReference(lowerRightCell);
        return createRange(a.getRow(), a.getCol(), b.getRow() - a.getRow() + 1, b.getCol() - a.getCol() + 1);
    }

    public void merge(int firstRow, int firstColumn, int totalRows, int totalColumns) {
        createRange(firstRow, firstColumn, totalRows, totalColumns).merge();
    }

    public void insertRow(int row) {
        insertRows(row, 1);
    }

    public void insertRows(int row, int total) {
        if (total > 0 && row <= poi.getLastRowNum()) {
            poi.shiftRows(row, poi.getLastRowNum(), total, true, false);
        }
    }

    public void insertColumns(int column, int total) {
        int last = getMaxColumn();
        if (total > 0 && column <= last) {
            poi.shiftColumns(column, last, total);
        }
    }

    public void deleteRow(int row) {
        deleteRows(row, 1);
    }

    /**
     * updateReference is ignored, unlike Aspose.Cells, which uses it to decide whether references
     * to the deleted rows are updated.
     */
    public void deleteRows(int row, int total, boolean updateReference) {
        deleteRows(row, total);
    }

    public void deleteRows(int row, int total) {
        if (total <= 0) {
            return;
        }
        for (int i = poi.getNumMergedRegions() - 1; i >= 0; i--) {
            CellRangeAddress region = poi.getMergedRegion(i);
            if (region.getFirstRow() >= row && region.getLastRow() < row + total) {
                poi.removeMergedRegion(i);
            }
        }
        for (int r = row; r < row + total; r++) {
            XSSFRow existing = poi.getRow(r);
            if (existing != null) {
                poi.removeRow(existing);
            }
        }
        if (row + total <= poi.getLastRowNum()) {
            poi.shiftRows(row + total, poi.getLastRowNum(), -total, true, false);
        }
    }

    public void deleteBlankRows() {
        for (int r = getMaxRow(); r >= 0; r--) {
            if (new Row(this, r).isBlank()) {
                deleteRow(r);
            }
        }
    }

    public void deleteBlankColumns() {
        for (int c = getMaxColumn(); c >= 0; c--) {
            boolean blank = true;
            for (int r = 0; r <= getMaxRow() && blank; r++) {
                blank = peek(r, c) == null || get(r, c).getStringValue().isEmpty();
            }
            if (blank && c < getMaxColumn()) {
                poi.shiftColumns(c + 1, getMaxColumn(), -1);
            } else if (blank) {
                deleteRange(0, c, getMaxRow(), c, 0);
            }
        }
    }

    /** Clears the cells from (startRow, startColumn) to (endRow, endColumn). */
    public void deleteRange(int startRow, int startColumn, int endRow, int endColumn, int shiftType) {
        // shiftType is ignored and no cells move, unlike Aspose.Cells, which shifts the remaining
        // cells up or left by it.
        for (int r = startRow; r <= endRow; r++) {
            XSSFRow existing = poi.getRow(r);
            for (int c = startColumn; existing != null && c <= endColumn; c++) {
                if (existing.getCell(c) != null) {
                    existing.removeCell(existing.getCell(c));
                }
            }
        }
    }

    public int getRowHeightPixel(int row) {
        XSSFRow r = poi.getRow(row);
        return Math.round((r == null ? poi.getDefaultRowHeightInPoints() : r.getHeightInPoints()) * 96 / 72);
    }

    public void setRowHeightPixel(int row, int pixels) {
        XSSFRow r = poi.getRow(row) == null ? poi.createRow(row) : poi.getRow(row);
        r.setHeightInPoints(pixels * 72f / 96);
    }

    public int getColumnWidthPixel(int column) {
        return Math.round(poi.getColumnWidthInPixels(column));
    }

    public void setColumnWidthPixel(int column, int pixels) {
        poi.setColumnWidth(column, Math.min(255 * 256, Math.round(pixels * 256f / 7)));
    }

    List<String> textLines() {
        List<String> lines = new ArrayList<>();
        int maxColumn = getMaxColumn();
        for (int r = 0; r <= getMaxRow(); r++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c <= maxColumn; c++) {
                sb.append(c == 0 ? "" : "  ").append(peek(r, c) == null ? "" : get(r, c).getStringValue());
            }
            lines.add(sb.toString().stripTrailing());
        }
        return lines;
    }

    List<String> csvLines() {
        List<String> lines = new ArrayList<>();
        int maxColumn = getMaxColumn();
        for (int r = 0; r <= getMaxRow(); r++) {
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c <= maxColumn; c++) {
                String v = peek(r, c) == null ? "" : get(r, c).getStringValue();
                if (v.contains(",") || v.contains("\"") || v.contains("\n")) {
                    v = '"' + v.replace("\"", "\"\"") + '"';
                }
                sb.append(c == 0 ? "" : ",").append(v);
            }
            lines.add(sb.toString());
        }
        return lines;
    }
}
