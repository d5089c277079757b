package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

/**
 * A plain rectangle of cells, both end column and end row included.
 */
public class BasicZone extends Zone {

    public BasicZone(int xi, int xf, int yi, int yf) {
        // Parameters arrive as xi, xf, yi, yf and are passed to Zone as xi, yi, xf, yf. The zone
        // is complete from the start.
        super(xi, yi, xf, yf, null, true);
    }

    @Override
    public int getWidth() {
        // Counts both end columns: 2 to 4 gives 3.
        return getXf() - getXi() + 1;
    }
}
