/*
 * Pairs one worksheet and component container so that any `AsCallback` can be run on a given zone
 * of that sheet. The callback's `ZoneProcessed` result is passed back unchanged.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet;

import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.AsCallback;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

public class AsposeZoneBuilder {

	private Worksheet worksheet;
	private ComponentContainer componentContainer;
	
	public AsposeZoneBuilder(Worksheet worksheet, ComponentContainer componentContainer) {
		this.worksheet = worksheet;
		this.componentContainer = componentContainer;
	}
	
	/**
	 * The stored worksheet and container are used for every call, and any `ProcessException` from
	 * the callback propagates to the caller.
	 */
	public ZoneProcessed process(AsCallback callback, Zone zone) throws ProcessException{
		return callback.process(worksheet, componentContainer, zone);
	}
	
}
