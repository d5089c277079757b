package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;

/**
 * An iteration block: opened by a "for" cell and ended by its "end" cell. Once closed it holds only
 * the rows between the two marker rows.
 */
public class DynamicZone extends Zone {

    public DynamicZone(int xi, int yi, int xf, IterationMode iterationMode, String parameters) {
        super(xi, yi, xf, yi, parameters, false);
    }

    /**
     * Takes the row of the "end" cell; the zone then runs from the row after the opening cell to the
     * row before the end cell.
     */
    @Override
    public void close(int row) {
        // Guarded so a second close does not move the start down again.
        if (!isComplete()) {
            setYi(getYi() + 1);
        }
        // An opening "for" on row 2 and "end" on row 6 leave rows 3 to 5.
        super.close(row - 1);
    }
}
