package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone;

/**
 * Rows processed cell by cell, from yi to the row it is closed on.
 */
public class StaticZone extends Zone {

    public StaticZone(int xi, int yi, int xf, String parameters) {
        // Spans only its opening row until it is closed.
        super(xi, yi, xf, yi, parameters, false);
    }
}
