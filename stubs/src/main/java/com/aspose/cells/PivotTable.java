// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;

/** A pivot table of the sheet; its data are kept as the file holds them (no recalculation). */
public class PivotTable {
    private final CellRangeAddress area;
    private final int firstDataRow;

    PivotTable(XSSFPivotTable table) {
        area = CellRangeAddress.valueOf(table.getCTPivotTableDefinition().getLocation().getRef());
        firstDataRow = (int) table.getCTPivotTableDefinition().getLocation().getFirstDataRow();
    }

    public CellArea getTableRange1() {
        return new CellArea(area.getFirstRow(), area.getFirstColumn(), area.getLastRow(), area.getLastColumn());
    }

    public CellArea getDataBodyRange() {
        return new CellArea(area.getFirstRow() + firstDataRow, area.getFirstColumn(), area.getLastRow(),
                area.getLastColumn());
    }

    /**
     * Does nothing, unlike Aspose.Cells, which refreshes from the source data.
     */
    public void refreshData() {
    }

    public void calculateData() {
    }
}
