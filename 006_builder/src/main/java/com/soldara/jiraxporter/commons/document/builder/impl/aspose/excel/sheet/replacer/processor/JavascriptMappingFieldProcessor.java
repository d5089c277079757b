/*
 * Resolves a mapping field and writes the result into the cell. With a `FunctionField`, the lookup
 * key is its field name minus the first two characters and the last one. The resolved value is
 * then processed by the lookup for the full placeholder and written through the parent `setValue`,
 * but only for the `html` or `wiki` functions. Without a function field, the raw value is written
 * through the override.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

public class JavascriptMappingFieldProcessor extends HtmlWikiFieldProcessor {

	public JavascriptMappingFieldProcessor(String placeholder, Worksheet sheet, Cell cell,
			ComponentContainer componentContainer, MappingManager mappingManager,
			MappingProcessorLookup mappingProcessorLookup, FunctionField functionField) {
		super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
	}

	@Override
	public void execute() {
		String newPlaceholder = getPlaceholder();
		String value;

		if (null != getFunctionField()) {
			// For example, a field name `${abc}` gives the key `abc`.
			newPlaceholder = getFunctionField().getFieldName().substring(2, getFunctionField().getFieldName().length() - 1);
		}

		try {
			// The resolved value is cast to `String`; an invalid filter yields an empty string
			// instead.
			value = (String) getMappingProcessorLookup().lookup(newPlaceholder, getMappingManager(), getComponentContainer()).resolve();
		} catch (InvalidFilterException e) {
			LOGGER.error("Invalid Filter {}", e.getFilter(), e);
			value = "";
		}

		if (null != getFunctionField()) {
			// Filter for html or wiki
			if ("html".equals(getFunctionField().getFunctionName()) || "wiki".equals(getFunctionField().getFunctionName())) {
				value = (String) getMappingProcessorLookup().lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).process(value);
				super.setValue(getCell(), value);
			}
		} else {
			setValue(getCell(), value);
		}
	}

	/**
	 * Writes the value directly, bypassing the parent's formatting; `super.setValue` in `execute`
	 * still reaches the parent's version.
	 */
	@Override
	protected void setValue(Cell cell, Object value) {
		cell.setValue(value);
	}
}
