/*
 * Contract for processing one sheet zone and reporting its row and column changes.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;

public interface ZoneProcessor {
	ZoneProcessed process() throws ProcessException;
}
