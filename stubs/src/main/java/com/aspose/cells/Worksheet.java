// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import java.util.ArrayList;
import java.util.List;

public class Worksheet {
    private final Workbook workbook;
    private final XSSFSheet sheet;
    private int viewType;

    Worksheet(Workbook workbook, XSSFSheet sheet) {
        this.workbook = workbook;
        this.sheet = sheet;
    }

    XSSFSheet getPoiSheet() {
        return sheet;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public Cells getCells() {
        return new Cells(this);
    }

    public String getName() {
        return sheet.getSheetName();
    }

    public void setName(String name) {
        workbook.getPoiWorkbook().setSheetName(workbook.getPoiWorkbook().getSheetIndex(sheet), name);
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public PageSetup getPageSetup() {
        return new PageSetup(sheet);
    }

    public PictureCollection getPictures() {
        return new PictureCollection(this);
    }

    public HyperlinkCollection getHyperlinks() {
        return new HyperlinkCollection(this);
    }

    public PivotTableCollection getPivotTables() {
        PivotTableCollection list = new PivotTableCollection();
        for (XSSFPivotTable table : sheet.getPivotTables()) {
            list.add(new PivotTable(table));
        }
        return list;
    }

    public List<Chart> getCharts() {
        List<Chart> list = new ArrayList<>();
        XSSFDrawing drawing = sheet.getDrawingPatriarch();
        if (drawing != null) {
            for (XSSFChart chart : drawing.getCharts()) {
                list.add(new Chart(chart));
            }
        }
        return list;
    }

    public void autoFitColumn(int column) {
        sheet.autoSizeColumn(column, true);
    }

    public void autoFitColumns(AutoFitterOptions options) {
        for (int c = 0; c <= getCells().getMaxColumn(); c++) {
            if (!options.getIgnoreHidden() || !sheet.isColumnHidden(c)) {
                autoFitColumn(c);
            }
        }
    }

    public void autoFitRow(int row) {
        XSSFRow r = sheet.getRow(row);
        if (r != null) {
            // Resets the row to the default height, where Aspose.Cells fits it to the content.
            r.setHeight((short) -1);
        }
    }

    public void autoFitRow(int row, int firstColumn, int lastColumn, AutoFitterOptions options) {
        // Ignores the column range and options, unlike Aspose.Cells, which fits to those columns
        // only.
        autoFitRow(row);
    }

    public void autoFitRows(AutoFitterOptions options) {
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            if (row != null && (!options.getIgnoreHidden() || !row.getZeroHeight())) {
                autoFitRow(r);
            }
        }
    }

    public void calculateFormula(CalculationOptions options, boolean recursive) {
        FormulaEvaluator evaluator = workbook.getPoiWorkbook().getCreationHelper().createFormulaEvaluator();
        for (org.apache.poi.ss.usermodel.Row row : sheet) {
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                if (cell.getCellType() == CellType.FORMULA) {
                    evaluator.evaluateFormulaCell(cell);
                }
            }
        }
    }
}
