/*
 * Concrete zone processor that takes all of its processing from BaseZoneProcessor and adds a clear
 * step that blanks row Yi - 1 and row Yf + 1, the rows directly above and below the zone. A
 * one-column zone loses both value and style in those two cells, while a wider zone loses only the
 * values across its columns.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicZoneProcessor extends BaseZoneProcessor implements ZoneProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicZoneProcessor.class);


    public DynamicZoneProcessor(Worksheet worksheet, Zone zone, Map<String, Object> dataFromContext,
                                ComponentContainer componentContainer, Map<String, Object> sharedVariables,
                                Map<String, Object> data, ProcessParameters processParameters, boolean isFromAggregator) {
        super(worksheet, zone, dataFromContext, componentContainer, sharedVariables, data, processParameters, isFromAggregator);
    }

    @Override
    protected void clear() {

        LOGGER.debug("Clear data started.");
        Cells cells = super.getWorksheet().getCells();

        // Equal start and end columns mean the zone is one column wide, so only the two cells in
        // column Xi are touched.
        if (super.getZone().getXi() == super.getZone().getXf()) {
            // Setting the style to null as well drops the formatting of these cells; for example,
            // Xi = Xf = 2, Yi = 5 and Yf = 9 clear rows 4 and 10 of column 2.
            cells.get(super.getZone().getYi() - 1, super.getZone().getXi()).setValue(null);
            cells.get(super.getZone().getYi() - 1, super.getZone().getXi()).setStyle(null);
            cells.get(super.getZone().getYf() + 1, super.getZone().getXi()).setValue(null);
            cells.get(super.getZone().getYf() + 1, super.getZone().getXi()).setStyle(null);
        } else {
            // The end bound is inclusive, so column Xf is cleared too, and only values are
            // reset, leaving styles in place.
            for (int i = super.getZone().getXi(); i <= super.getZone().getXf(); i++) {
                cells.get(super.getZone().getYi() - 1, i).setValue(null);
                cells.get(super.getZone().getYf() + 1, i).setValue(null);
            }
        }
        LOGGER.debug("Clear data done.");
    }
}
