// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;

import java.io.OutputStream;

/** A chart of the sheet; POI keeps it as it is in the file and cannot draw it. */
public class Chart {
    private final XSSFChart chart;

    Chart(XSSFChart chart) {
        this.chart = chart;
    }

    public void refreshPivotData() {
    }

    /**
     * Always throws, unlike Aspose.Cells, which renders the chart.
     */
    public void toImage(OutputStream out, ImageOrPrintOptions options) {
        throw new CellsException("Chart images are not supported: " + chart.getTitleText());
    }
}
