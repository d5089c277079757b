/*
 * Expands an images placeholder in a cell. `execute` parses it with
 * `PatternProcessor.extractImageData` and resolves the map key wrapped as `${...}`, then branches
 * on the placeholder's form. Single-image forms (`.Image`, `Evidences[..].Evidence` or
 * `Attachments[..].Attachment`) pass the value as one URL to the inherited `setValue`. The
 * `Images` form reads a JSON array of objects with a `url`, optionally sorts it, and places one
 * image per row, inserting rows above the cell. Inserted rows are reported through the shared
 * `ZoneProcessed`, and the placeholder is finally stripped from the cell text.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.PatternProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagesFieldProcessor extends ImageFieldProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImagesFieldProcessor.class);

	/**
	 * This zone is shared with the caller and is updated only when several images expand into
	 * extra rows.
	 */
	private ZoneProcessed processedZone;

	public ImagesFieldProcessor(String placeholder, Worksheet sheet, Cell cell,
			ComponentContainer componentContainer, MappingManager mappingManager,
			MappingProcessorLookup mappingProcessorLookup, ZoneProcessed processedZone) {
		super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
        this.processedZone = processedZone;
	}

	@Override
	public void execute() {

		try {
			final ImagesModel imagesModel = PatternProcessor.extractImageData(getPlaceholder());
			final Object processedContent = super.resolveField("${".concat(imagesModel.getMapKey()).concat("}"));
			final Cell cell = getCell();

			// An empty resolved value places no image, and the code goes straight to placeholder
			// removal.
			if (!"".equalsIgnoreCase(processedContent.toString())) {
				// Each form accepts any mix and repetition of the suffixes `|maxwidth=`,
				// `|maxheight=`, `|sortby=`, `|width=` and `|height=`.
				if (getPlaceholder().matches("\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
						|| getPlaceholder().matches("\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
						|| getPlaceholder().matches("\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")) {
					imagesModel.setExpression(processedContent.toString());
					setValue(cell, imagesModel);
				} else if (getPlaceholder().matches("\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")) {

					// Backslashes are doubled so they survive JSON escape handling: a value `a\b`
					// reaches the parser as `a\\b` and comes back as `a\b`.
					JSONArray jsonArray = new JSONArray(processedContent.toString().replace("\\", "\\\\"));

					if (null != imagesModel.getSortby() && SortBy.None != imagesModel.getSortby()) {
						List<JSONObject> jsonValues = new ArrayList<>(jsonArray.length());

						for (int i = 0; i < jsonArray.length(); i++) {
							jsonValues.add(jsonArray.getJSONObject(i));
						}

						// `Name` sorting compares names case-insensitively and falls back to date
						// order if a name is missing. Otherwise, `createdDate` strings are
						// compared as text, and 0 is returned if the dates are missing too;
						// `List.sort` is stable, so ties keep their input order.
						final Comparator<JSONObject> imageComparator = (JSONObject a, JSONObject b) -> {
							if (imagesModel.getSortby() == SortBy.Name) {
								try {
									return a.getString("name").compareToIgnoreCase(b.getString("name"));
								} catch (JSONException e1) {
									LOGGER.error("Cannot get value from name key.", e1);
								}
							}
							try {
								return a.getString("createdDate").compareTo(b.getString("createdDate"));
							} catch (JSONException e1) {
								LOGGER.error("Cannot get value from date key.", e1);
							}
							return 0;
						};

						jsonValues.sort(imageComparator);
						jsonArray = new JSONArray();
						for (final JSONObject jsonValue : jsonValues) {
							jsonArray.put(jsonValue);
						}
					}

					final int length = jsonArray.length();

					for (int i = 0; i < length; i++) {
						imagesModel.setExpression(jsonArray.getJSONObject(i).get("url").toString());
						// Every image except the last gets a new row inserted at the cell's row,
						// which copies that row's height and the cell's style. The code addresses
						// the new row as row-1, relying on the cell moving one row down. For
						// example, with three images and the cell in row 5, the images land in
						// rows 5 and 6, and the last goes into the cell at row 7.
						if (i < length - 1) {
							getSheet().getCells().insertRow(cell.getRow());
							getSheet().getCells().setRowHeightPixel(cell.getRow() - 1, getSheet().getCells().getRowHeightPixel(cell.getRow()));
							getSheet().getCells().get(cell.getRow()-1,  cell.getColumn()).setStyle(cell.getStyle());
							setValue(getSheet().getCells().get(cell.getRow()-1,  cell.getColumn()), imagesModel);
					    } else {
					    	setValue(cell, imagesModel);
						}
					}

					// The total rows equal the number of inserted rows, for example 2 for three
					// images; an empty array leaves the zone untouched.
					if (length > 0) {
						processedZone.setTotalRows(length - 1);
						processedZone.setSingleField(false);
					}
				}
			}

        	// The placeholder is removed on every path that does not throw, including the
        	// empty-value one.
        	String cellValue = cell.getStringValue();
        	String finalValue = cellValue.replaceFirst(Pattern.quote(getPlaceholder()), Matcher.quoteReplacement(""));
        	cell.setValue(finalValue);

		} catch (JSONException e) {
			// Malformed JSON clears the cell.
			super.setValue(getCell(), "");
			LOGGER.error("Error executing Images Field Processor.", e);
		}
	}
}
