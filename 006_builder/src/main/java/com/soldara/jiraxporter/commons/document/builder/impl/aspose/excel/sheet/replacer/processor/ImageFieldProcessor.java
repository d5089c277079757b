/*
 * Fills a worksheet cell whose placeholder names one image. `execute` parses the placeholder into
 * an `ImageModel` and resolves its expression to a URL through the inherited field resolution.
 * `setValue` then loads the bytes through the component container's resource manager, turns SVG
 * into PNG, applies the EXIF setting and adds a picture anchored over the cell. `addImage` fits
 * that picture: it clamps the size to `MAX_WIDTH` and `MAX_HEIGHT`, applies the model's size
 * options, and then either sizes the picture or grows the cell's row and column. Failures fall
 * back to writing plain text into the cell through the parent's `setValue`.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Picture;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.utils.PairStruct;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.PatternProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.ImageUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.SvgToPngConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageFieldProcessor extends GenericFieldProcessor {

	private static final int MAX_HEIGHT = 546; // Max page height
	private static final int MAX_WIDTH = 1789; // Max page Width

	private static final Logger LOGGER = LoggerFactory.getLogger(ImageFieldProcessor.class);

    public ImageFieldProcessor(String placeholder, Worksheet sheet, Cell cell,
			ComponentContainer componentContainer, MappingManager mappingManager,
			MappingProcessorLookup mappingProcessorLookup) {
		super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
	}

	@Override
	public void execute() {

		try {
			// Parsing the placeholder yields a model whose expression is the inner field that
			// still has to be resolved.
			final ImageModel imageModel = PatternProcessor.extractExternalUrlData(getPlaceholder());
			final String processedContent = super.resolveField(imageModel.getExpression()).toString();
			// An empty resolved value keeps the raw placeholder as the expression, so the resource
			// load in `setValue` is attempted with the placeholder text itself.
			imageModel.setExpression(processedContent != null && !processedContent.isEmpty() ? processedContent : getPlaceholder());
			setValue(getCell(), imageModel);
		} catch (RuntimeException e) {
			// A runtime failure anywhere in parsing, resolving or loading leaves the cell empty
			// instead of showing the placeholder.
			super.setValue(getCell(), "");
			LOGGER.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected void setValue(Cell cell, Object value) {

		// The caller must pass an `ImageModel`; both `execute` and the subclass do.
		final ImageModel imageModel = (ImageModel) value;

		try {

			final String url = imageModel.getExpression();
			byte[] imageData = getComponentContainer().getResourceManager().loadResource(url);

			// SVG is rasterised first because the decoder below and the picture collection both
			// receive these converted bytes.
			if (ImageUtils.isSvgImage(imageData)) {
				final SvgToPngConverter imageConverter = new SvgToPngConverter(imageData);
				imageData = imageConverter.convertToSvg2Png();
			}

			// Process exif or not taking into consideration two properties or none
			final Object obj = getComponentContainer().getProperties().get("images.process.exif");
			// `images.process.exif` wins when it is present; `xporter.images.process.exif` is read
			// only when it is absent, and null is passed when neither is set.
			final Object isToProcess = obj != null ? obj
					: getComponentContainer().getProperties().get("xporter.images.process.exif");
			imageData = ImageUtils.processExif(imageData, isToProcess);

			// The image is decoded here only to learn its native pixel size for `addImage`; the
			// picture gets a fresh stream because this one is consumed.
			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
			// The picture is anchored from this cell to the next row and column, and the returned
			// index is used to fetch it.
			int index = getSheet().getPictures().add(cell.getRow(), cell.getColumn(), cell.getRow()+1, cell.getColumn()+1, new ByteArrayInputStream(imageData));

			final Picture pic = getSheet().getPictures().get(index);

			addImage(imageModel, image, pic, cell);

		} catch (IOException e) {
			// On an I/O failure the cell shows the resolved URL text in place of the image.
			super.setValue(getCell(), imageModel.getExpression());
			LOGGER.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Places a picture at pixel offsets `posX` and `posY`. Its height comes from the model height
	 * and its width keeps the native ratio; for example, height 100 on a 400x200 image gives
	 * 100*400/200 = 200. The page limits are not applied on this path.
	 */
	public void setValue(Cell cell, ImageModel imageModel, int posX, int posY) {

		try {

			final String url = imageModel.getExpression();
			byte[] imageData = getComponentContainer().getResourceManager().loadResource(url);

			if (ImageUtils.isSvgImage(imageData)) {
				final SvgToPngConverter imageConverter = new SvgToPngConverter(imageData);
				imageData = imageConverter.convertToSvg2Png();
			}

			// Process exif or not taking into consideration two properties or none
			final Object obj = getComponentContainer().getProperties().get("images.process.exif");
			final Object isToProcess = obj != null ? obj
					: getComponentContainer().getProperties().get("xporter.images.process.exif");
			imageData = ImageUtils.processExif(imageData, isToProcess);

			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
			int index = getSheet().getPictures().add(cell.getRow(), cell.getColumn(), cell.getRow()+1, cell.getColumn()+1, new ByteArrayInputStream(imageData));
			final Picture pic = getSheet().getPictures().get(index);

		    pic.setLinkedCell(cell.getName());
		    pic.setPlacement(1);
		    pic.setAnchorType(1);
			pic.setHeight(imageModel.getHeight());
			pic.setWidth(imageModel.getHeight() * image.getWidth() / image.getHeight());
			pic.setLeft(posX);
			pic.setTop(posY);
		} catch (IOException e) {
			super.setValue(getCell(), imageModel.getExpression());
			LOGGER.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Each sizing step below can override the one before it: page clamps first, then explicit
	 * width and height, then the max options, and a final page clamp.
	 */
	protected void addImage(ImageModel imageModel, BufferedImage image, Picture pic, Cell cell) {

		double width = image.getWidth();
		double height = image.getHeight();

		// Example: a 3578x1000 image has its width capped to 1789, and its height becomes
		// round(1789*1000/3578) = 500, which is under the height limit.
		if (width > MAX_WIDTH) {
			width = MAX_WIDTH;
			height = Math.round(width * image.getHeight() / image.getWidth());
		}

		if (height > MAX_HEIGHT) {
			height = MAX_HEIGHT;
			width = Math.round(height * image.getWidth() / image.getHeight());
		}

		// An explicit width replaces the computed one, capped at the page width. The height
		// follows only when scaling is on, so otherwise the aspect ratio can change.
		if (imageModel.getWidth() != null) {
			width = Double.min(imageModel.getWidth(), MAX_WIDTH);
			if (imageModel.isToScale()) {
				height = Math.round(width * image.getHeight() / image.getWidth());
			}
		}

		// Height is applied after width, so when both are given and scaled, the width derived from
		// the height wins.
		if (imageModel.getHeight() != null) {
			height = Double.min(imageModel.getHeight(), MAX_HEIGHT);
			if (imageModel.isToScale()) {
				width = Math.round(height * image.getWidth() / image.getHeight());
			}
		}

		// `maxwidth` only shrinks the size, and the height is re-derived only when no explicit
		// height was requested.
		if (imageModel.getMaxWidth() != null && width > imageModel.getMaxWidth()) {
			width = imageModel.getMaxWidth();
			if (imageModel.getHeight() == null) {
				height = Math.round(width * image.getHeight() / image.getWidth());
			}
		}

		if (imageModel.getMaxHeight() != null && height > imageModel.getMaxHeight()) {
			height = imageModel.getMaxHeight();
			if (imageModel.getWidth() == null) {
				width = Math.round(height * image.getWidth() / image.getHeight());
			}
		}

		// The final clamp re-derives the other side from the native ratio, discarding any
		// non-proportional size chosen above.
		if (width > MAX_WIDTH) {
			width = MAX_WIDTH;
			height = Math.round(width * image.getHeight() / image.getWidth());
		}

		if (height > MAX_HEIGHT) {
			height = MAX_HEIGHT;
			width = Math.round(height * image.getWidth() / image.getHeight());
		}

		// For a merged cell, the link covers the whole range, taking the reference text after `!`
		// so the sheet prefix is dropped.
		if (cell.getMergedRange() != null) {
			String refer = cell.getMergedRange().getRefersTo();
			pic.setLinkedCell(refer.substring(refer.indexOf('!') + 1));

			PairStruct<Integer, Integer> mergedSize = getMergedCellsSize(cell);

			// When the merged area is not taller than the image, each row gets an equal integer
			// share; for example, a height of 301 over 4 rows gives 75 px per row.
			if (mergedSize.getValue() > height) {
				pic.setHeight((int)height);
			} else {
				for (int i=cell.getMergedRange().getFirstRow(); i<cell.getMergedRange().getFirstRow()+cell.getMergedRange().getRowCount(); i++) {
					getSheet().getCells().setRowHeightPixel(i, (int)height/cell.getMergedRange().getRowCount());
				}
				pic.setHeight((int)height);
			}

			if (mergedSize.getKey() > width) {
				pic.setWidth((int)width);
			} else {
				for (int i=cell.getMergedRange().getFirstColumn(); i<cell.getMergedRange().getFirstColumn()+cell.getMergedRange().getColumnCount(); i++) {
					getSheet().getCells().setColumnWidthPixel(i, (int)width/cell.getMergedRange().getColumnCount());
				}
				pic.setWidth((int)width);
			}

		} else {
			// When the row or column is not already larger than the image, only the row height or
			// column width is set, and the picture's own size is left as it is.
			pic.setLinkedCell(cell.getName());

			if (getSheet().getCells().getRowHeightPixel(cell.getRow()) > height) {
				pic.setHeight((int)height);
			} else {
				getSheet().getCells().setRowHeightPixel(cell.getRow(), (int)height);
			}

			if (getSheet().getCells().getColumnWidthPixel(cell.getColumn()) > width) {
				pic.setWidth((int)width);
			} else {
				getSheet().getCells().setColumnWidthPixel(cell.getColumn(), (int)width);
			}
		}

	    pic.setPlacement(1);
	    pic.setAnchorType(1);

		// Only the first literal occurrence of the placeholder is removed, so any other text in
		// the cell stays.
		String cellValue = cell.getStringValue();
		String finalValue = cellValue.replaceFirst(Pattern.quote(getPlaceholder()), Matcher.quoteReplacement(""));
		cell.setValue(finalValue);

	}

	/**
	 * Sums the pixel widths of the merged columns and the heights of the merged rows, returning
	 * the width as the key and the height as the value.
	 */
	private PairStruct<Integer, Integer> getMergedCellsSize(Cell cell) {

		int w=0, h=0;

		for (int i=cell.getMergedRange().getFirstColumn(); i<cell.getMergedRange().getFirstColumn()+cell.getMergedRange().getColumnCount(); i++) {
			w += getSheet().getCells().getColumnWidthPixel(i);
		}
		for (int i=cell.getMergedRange().getFirstRow(); i<cell.getMergedRange().getFirstRow()+cell.getMergedRange().getRowCount(); i++) {
			h += getSheet().getCells().getRowHeightPixel(i);
		}
		return new PairStruct<>(w, h);
	}
}
