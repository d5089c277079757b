/*
 * Resolves field and macro placeholders in every string cell of a zone and writes the results back
 * through field processors. A cell whose whole text is one "${...}" field goes to a processor from
 * the lookup when it names a function, and otherwise to a single-field processor. In any other
 * string cell, each processing macro is handled by its own processor. Processing errors are
 * logged, and the cell is left as the processor left it. The method always returns an empty
 * ZoneProcessed from the builder.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterProcessingException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.SingleFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsFieldReplaceCallback extends AsSingleFieldBaseReplaceCallback implements AsCallback {

	private static final Logger LOGGER = LoggerFactory.getLogger(AsFieldReplaceCallback.class);

	public AsFieldReplaceCallback(final MappingManager mappingManager) {
		super(mappingManager);
	}

	@Override
	public ZoneProcessed process(final Worksheet sheet, final ComponentContainer componentContainer, final Zone zone) {
		// One lookup serves every cell of the zone.
		ProcessorLookup processorLookup = new ProcessorLookup();
		// The bound covers every row of the zone. With Yi=3 and height 4, it visits rows 3 to 6.
		for (int i = zone.getYi(); i < (zone.getYi() + zone.getHeight()); i++) {
			for (int j = zone.getXi(); j <= zone.getXf(); j++) {
				Cell cell = sheet.getCells().get(i, j);
				// Non-string cells, including empty ones, are skipped.
				if (cell.getValue() instanceof String) {
					Matcher fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.FIELD_PATTERN)
							.matcher(cell.getValue().toString());
					// Matches of the field pattern are counted over the whole cell text, and only
					// a count of exactly one qualifies for the whole-cell path.
					int count = 0;
					while (fieldsMatcher.find()) {
						count++;
					}
					LOGGER.debug("Cell value: {}", cell.getValue());

					// All three checks are needed: "${a} and ${b}" starts and ends correctly but
					// holds two fields, while "Total: ${a}" holds one field but has other text
					// around it.
					if (count == 1 && cell.getValue().toString().startsWith("${")
							&& cell.getValue().toString().endsWith("}")) {
						FieldProcessor processor;
						// A non-null result means the field text names a function, which needs the
						// processor chosen by the lookup.
						FunctionField f = XporterBuilderUtils.getFunction(cell.getValue().toString());
						if (f != null) {
							processor = processorLookup.lookup(cell.getValue().toString(), sheet, cell,
									componentContainer, getMappingManager(), null);
						} else {
							processor = new SingleFieldProcessor(cell.getValue().toString(), sheet, cell,
									componentContainer, getMappingManager(), new MappingProcessorLookup(), null);
						}
						// Filter and processing errors are logged and skipped, so one bad field
						// does not stop the rest of the zone.
						try {
							processor.execute();
						} catch (InvalidFilterException e) {
							LOGGER.error("Invalid Filter {}", e.getFilter(), e);
						} catch (XporterProcessingException e) {
							LOGGER.error("Exporter processing exception", e);
						}
						LOGGER.debug("Cell {}, value: {}", cell.getName(), cell.getValue());
					} else {
						// The matcher runs over the text read before any processor runs, so later
						// matches come from the original cell text even after an earlier processor
						// has rewritten the cell.
						fieldsMatcher = Pattern.compile(XporterMacroPatternConstants.PROCESSMENT_MACROS)
								.matcher(cell.getValue().toString());
						while (fieldsMatcher.find()) {
							FieldProcessor processor = processorLookup.lookup(fieldsMatcher.group(), sheet, cell,
									componentContainer, getMappingManager(), null);
							try {
								processor.execute();
							} catch (InvalidFilterException e) {
								LOGGER.error("Invalid Filter {}", e.getFilter(), e);
							} catch (XporterProcessingException e) {
								LOGGER.error("Exporter processing exception", e);
							}
							LOGGER.debug("Cell {} value: {}", cell.getName(), cell.getValue());
						}
					}
				}

			}
		}
		return ZoneProcessed.builder().build();
	}
}
