package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;

/**
 * A conditional block: from the row of its opening "if" cell to the row of its "end" cell, both
 * marker rows included. The parameters hold the condition.
 */
public class ConditionalZone extends Zone {

    public ConditionalZone(int xi, int yi, int xf, IterationMode iterationMode, String parameters) {
        // yf starts at the opening row until close sets the end row.
        super(xi, yi, xf, yi, parameters, false);
    }
}
