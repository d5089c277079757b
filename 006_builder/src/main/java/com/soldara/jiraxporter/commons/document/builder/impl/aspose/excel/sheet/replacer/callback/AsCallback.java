package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

/**
 * Implemented by the Aspose specific callbacks.
 * The process method handles one zone of a sheet.
 *
 */
public interface AsCallback {

    /**
     * Handles a single zone of the given sheet and returns a ZoneProcessed describing it. Callers
     * read its total row count and removed flag to adjust later row positions.
     */
    ZoneProcessed process(final Worksheet sheet, final ComponentContainer componentContainer, final Zone zone) throws ProcessException;

}
