/*
 * Replaces a placeholder in a spreadsheet cell with HTML taken from a mapped field. The HTML is
 * written as rich cell text, as tables pasted into a grown block of cells, or as text with images
 * placed inline. execute resolves the value and passes it to setValue. setValue applies the link
 * and image switches from the container properties, then hands tables to setTableValue and images
 * to setImageValue, and writes plain text directly or across new rows when it is too long. Rows
 * and columns inserted along the way are recorded in the optional ZoneProcessed. Scratch workbooks
 * are used to measure rendered text and to turn a table into a range of cells.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.CellsException;
import com.aspose.cells.HtmlLoadOptions;
import com.aspose.cells.PasteOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Style;
import com.aspose.cells.StyleFlag;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterRuntimeException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.utils.PairStruct;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class HtmlWikiFieldProcessor extends FunctionFieldProcessor
{

	/**
	 * TABLE and IMG are plain substring tests on serialized markup; IMG includes the trailing
	 * space, so an img tag must carry attributes to match.
	 */
	private static final String TABLE = "<table";
	private static final String IMG = "<img ";
	/**
	 * Matches whitespace-only, self-closing and non-breaking-space paragraphs; they are stripped
	 * from the text around tables so they add no visible lines.
	 */
	private static final String EMPTY_PARAGRAPHS = "<p>\\s*</p>|<p/>|<p>&nbsp;</p>";

	/**
	 * Places images into the target cell; built in both constructors against the same cell and
	 * sheet.
	 */
	private ImageFieldProcessor imageFieldProcessor;
	/**
	 * Null when the first constructor is used; every update to it below is guarded, so row and
	 * column insertions then go unrecorded.
	 */
	private ZoneProcessed processedZone;

	public HtmlWikiFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer,
			MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup, FunctionField functionField)
	{
		super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
		this.imageFieldProcessor = new ImageFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
	}

	public HtmlWikiFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer,
			MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup, FunctionField functionField,
			ZoneProcessed processedZone)
	{
		super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
		this.imageFieldProcessor = new ImageFieldProcessor(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
		this.processedZone = processedZone;
	}

	@Override
	public void execute()
	{
		// If the filter is invalid the placeholder is still replaced, by an empty string. The
		// lookup's result is cast to String.
		String htmlValue;
		try
		{
			htmlValue = (String) getMappingProcessorLookup()
					.lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).resolve();
		}
		catch (InvalidFilterException e)
		{
			LOGGER.error("Invalid Filter {}", e.getFilter(), e);
			htmlValue = "";
		}
		this.setValue(getCell(), htmlValue);
	}

	@Override
	protected void setValue(Cell cell, Object value)
	{

		// A missing property leaves the feature on; only a present value that does not parse as
		// true switches it off, e.g. "false" or "no".
		Object processLinks = getComponentContainer().getProperties().get("document.wiki.process.links");
		Object processImages = getComponentContainer().getProperties().get("document.wiki.process.images");

		// Only the first occurrence is replaced. Quoting keeps regex metacharacters in the
		// placeholder, and $ or \ in the HTML, literal.
		String stringValue = cell.getStringValue()
				.replaceFirst(Pattern.quote(getPlaceholder()), Matcher.quoteReplacement(value.toString()));

		Document html = Jsoup.parse(stringValue);
		// When the cell starts with the placeholder, holds no table, and the text begins with a
		// character in SecurityUtils.functionCharacters that isParsable rejects, a leading
		// apostrophe makes the spreadsheet keep the content as text.
		if (!stringValue.contains(TABLE) && cell.getStringValue().startsWith(getPlaceholder())
				&& !html.text().isEmpty() && SecurityUtils.functionCharacters.contains(html.text().trim().charAt(0))
				&& !SecurityUtils.isParsable(html.text()))
		{
			html = Jsoup.parse("'"+stringValue);
		}
		if (processLinks != null && !Boolean.parseBoolean(String.valueOf(processLinks)))
		{
			// Renaming links to paragraphs keeps their text but ends their link behaviour.
			html.getElementsByTag("a").forEach(link -> link.tagName("p"));
		}
		if (processImages != null && !Boolean.parseBoolean(String.valueOf(processImages)))
		{
			html.getElementsByTag("img").forEach(Node::remove);
		}

		// Reserialized so the branch tests below see jsoup's normalized markup, including the
		// apostrophe and the link and image changes.
		stringValue = html.body().html();
		// Tables take priority: HTML with both a table and images goes through setTableValue,
		// which handles images around and inside the tables itself.
		if (stringValue.contains(TABLE))
		{
			this.setTableValue(cell, stringValue);
		} else if (stringValue.contains(IMG))
		{
			this.setImageValue(cell, stringValue, this.getSheet(), this.imageFieldProcessor);
		} else
		{
			// The >= test means text exactly at the limit also comes here, yielding one chunk and
			// no new rows. Example with a limit of 10 and 25 characters: chunks of 10, 10 and 5;
			// the first stays in the cell and two rows are inserted below.
			if (stringValue.length() >= XporterEngineConstants.CELL_MAX_CHARS.intValue())
			{
				List<Object> values = Lists.newArrayList(Splitter.fixedLength(XporterEngineConstants.CELL_MAX_CHARS).split(stringValue));
				cell.setHtmlString((String) values.get(0));
				values.remove(0);
				int count = 0;
				for (Object v : values)
				{
					count++;
					// The row is looked up by cell name on each pass. Inserting below leaves it
					// unchanged, so chunk n lands n rows under the cell.
					this.getSheet().getCells().insertRow(getSheet().getCells().get(cell.getName()).getRow() + count);
					this.getSheet().getCells()
							.get(getSheet().getCells().get(cell.getName()).getRow() + count, cell.getColumn())
							.setValue(v);
					if (processedZone != null)
					{
						processedZone.setTotalRows(processedZone.getTotalRows() + 1);
					}

				}
				if (processedZone != null)
				{
					// After any split the zone no longer holds a single-cell field, even when no
					// row was added.
					processedZone.setSingleField(false);
				}
			} else
			{
				cell.setHtmlString(stringValue);
				// For CSV output, if the cell's value lost the leading apostrophe when the HTML
				// was applied, it is doubled so one apostrophe remains in the output.
				if (getComponentContainer().isOutputCsv() && stringValue.startsWith("'"))
				{
					if(!cell.getStringValue().startsWith("'"))
					{
						cell.setHtmlString(StringUtils.replaceOnce(stringValue, "'", "''"));
					}
				}
			}
		}
	}

	/**
	 * Measures the rendered height in a throwaway workbook. It sets wrapping on the caller's Style
	 * object, and returns 0 on any failure. setImageValue passes a space followed by a line break
	 * and uses half the autofit height as the height of one line.
	 */
	private int toPixelsY(String text, Style style)
	{
		try
		{
			Workbook workbook = new Workbook();
			Worksheet worksheet = workbook.getWorksheets().get(0);
			Cell cell = worksheet.getCells().get(0, 0);
			style.setTextWrapped(true);
			cell.setStyle(style);
			cell.setHtmlString(text);
			worksheet.autoFitRow(0);
			return cell.getHeightOfValue() / 2;
		} catch (Exception e)
		{
			LOGGER.debug("Error parsing toPixelsY", e);
			return 0;
		}
	}

	/**
	 * Measures unwrapped width in pixels after autofitting column 0 of a throwaway workbook. It
	 * clears wrapping on the caller's Style object, and returns 0 on any failure.
	 */
	private int toPixelsX(String text, Style style)
	{
		try
		{
			Workbook workbook = new Workbook();
			Worksheet worksheet = workbook.getWorksheets().get(0);
			Cell cell = worksheet.getCells().get(0, 0);
			style.setTextWrapped(false);
			cell.setStyle(style);
			cell.setHtmlString(text);
			worksheet.autoFitColumn(0);
			return cell.getWidthOfValue();
		} catch (Exception e)
		{
			LOGGER.debug("Error parsing toPixelsX", e);
			return 0;
		}

	}

	/**
	 * Finds the run of spaces that matches an image's width. The image is placed into a scratch
	 * cell whose column starts at zero width, then spaces are added until the text is at least as
	 * wide as the column after placement. It returns an empty string on failure, or when the
	 * column stays at zero width.
	 */
	private String toSpaces(ImageModel imageModel, Style style)
	{
		String text;
		try
		{
			Workbook workbook = new Workbook();
			Worksheet worksheet = workbook.getWorksheets().get(0);
			Cell cell = worksheet.getCells().get(0, 0);
			style.setTextWrapped(false);
			cell.setStyle(style);
			ImageFieldProcessor imageProcessor = new ImageFieldProcessor("", worksheet, cell, getComponentContainer(),
					getMappingManager(), getMappingProcessorLookup());
			worksheet.getCells().setColumnWidthPixel(0, 0);
			imageProcessor.setValue(cell, imageModel);
			StringBuilder sb = new StringBuilder();
			// Each pass reapplies the growing string, so the loop ends as soon as the rendered
			// width reaches the column width.
			while (cell.getWidthOfValue() < worksheet.getCells().getColumnWidthPixel(0))
			{
				sb.append(' ');
				cell.setHtmlString(sb.toString());
			}
			text = sb.toString();

		} catch (Exception ex)
		{
			LOGGER.debug("Error parsing to Spaces", ex);
			return "";
		}
		return text;
	}

	/**
	 * Null is returned unchanged. Otherwise each image URL is normalized by the resource manager,
	 * and every "amp;" is removed, so an "&amp;" entity becomes a bare "&".
	 */
	public String resolve(String value)
	{
		if (value != null)
		{
			Document doc = Jsoup.parse(value);
			Elements images = doc.select("img");
			for (Element element : images)
			{
				this.getComponentContainer().getResourceManager().normalizeImageUrl(element);
			}
			String newValue = doc.body().html();
			newValue = newValue.replaceAll("amp;", "");
			LOGGER.debug("Will insert html: {}", newValue);
			return newValue;
		}
		return value;
	}

	@Override
	public Object resolve()
	{
		// A field with no mapped value resolves to empty HTML; the value is then handled the same
		// way as in resolve(String).
		String value = this.getMappingManager().getValue(XporterBuilderUtils.getFieldName(getFunctionField().getFieldName())) != null ?
				this.getMappingManager().getValue(XporterBuilderUtils.getFieldName(getFunctionField().getFieldName())).toString(): "";
		Document doc = Jsoup.parse(value);
		Elements images = doc.select("img");
		for (Element element : images)
		{
			this.getComponentContainer().getResourceManager().normalizeImageUrl(element);
		}
		String newValue = doc.body().html();
		newValue = newValue.replaceAll("amp;", "");
		LOGGER.debug("Will insert html: {}", newValue);
		return newValue;
	}

	/*
	 * Lays out html containing tables over the sheet: text before and after each table goes into a merged row,
	 * each table is pasted as a range of cells; surrounding cells are merged to fit the inserted area.
	 */
	private void setTableValue(Cell cell, String value)
	{
		// Any failure below, including exceptions from getRange or from multi-cell merges, ends in
		// the catch that writes the raw HTML into the cell.
		try
		{
			String htmlValue = value;
			// Example: "Intro<table>…</table>" becomes "<p>Intro<table>…</table>", so leading
			// loose text parses as a paragraph fragment.
			if (!htmlValue.startsWith("<"))
			{
				htmlValue = "<p>".concat(htmlValue);
			}
			if (!htmlValue.endsWith(">"))
			{
				htmlValue = htmlValue.concat("</p>");
			}
			int rowNum = 0;
			int colNum = 0;
			Document html = Jsoup.parse(htmlValue);
			// Pretty printing is off so that table.outerHtml() appears verbatim inside
			// html.outerHtml(); the indexOf slicing depends on this.
			html.outputSettings().indentAmount(0).prettyPrint(false);
			Elements tables = html.getElementsByTag("table");
			boolean isTableGrid = false;
			// The first pass only measures. A non-empty fragment before a table adds one row, each
			// table adds its tr count, and colNum is the widest td/th row of any table. Example:
			// "<p>A</p>" + a 2x3 table + "<p>B</p>" gives rowNum 4 and colNum 3.
			for (Element table : tables)
			{
				// Overwritten on each table, so the second pass applies the last table's
				// table-grid state to every pasted table.
				isTableGrid = table.attr("class").contains("table-grid");
				String textBefore = html.outerHtml().substring(0, html.outerHtml().indexOf(table.outerHtml()));
				if (!Jsoup.parse(textBefore).text().isEmpty() || textBefore.contains(IMG))
				{
					rowNum++;
				}
				// The markup after the table becomes the document for the next pass. Each pass
				// therefore consumes everything up to and including one table.
				String htmlValueAux = html.outerHtml().substring(html.outerHtml().indexOf(table.outerHtml()))
						.replace(table.outerHtml(), "");
				Elements rows = table.select("tr");
				rowNum += rows.size();
				for (Element row : rows)
				{
					int cols = row.select("td,th").size();
					if (cols > colNum)
					{
						colNum = cols;
					}
				}
				html = Jsoup.parse(htmlValueAux);
				html.outputSettings().indentAmount(0).prettyPrint(false);
			}
			// Text or images left after the last table take one more row.
			if (!Jsoup.parse(html.outerHtml()).text().isEmpty() || html.outerHtml().contains(IMG))
			{
				rowNum++;
			}


			// A merged target is unmerged, and only the shortfall beyond the empty area
			// getDrawableRange finds is inserted. Here the zone's counters are set to the
			// shortfall, not added to.
			if(cell.isMerged())
			{
				Range mergedRange = cell.getMergedRange();
				mergedRange.unMerge();
				Range drawableRange = this.getDrawableRange(getSheet(), cell, rowNum, mergedRange.getColumnCount());

				if (rowNum > drawableRange.getRowCount())
				{
					int newRow = rowNum - drawableRange.getRowCount();
					getSheet().getCells().insertRows(cell.getRow() + 1, newRow);
					if(this.processedZone != null)
					{
						this.processedZone.setTotalRows(newRow);
						this.processedZone.setSingleField(false);
					}

				}
				if (colNum > drawableRange.getColumnCount())
				{
					int newCol = colNum - drawableRange.getColumnCount();
					getSheet().getCells().insertColumns(cell.getColumn() + 1, newCol );
					if(this.processedZone != null)
					{
						this.processedZone.setAddedColumns(newCol);
						this.processedZone.setSingleField(false);
					}
				}
			} else
			{
				// An unmerged cell already supplies one row and one column. Example: rowNum 4 and
				// colNum 3 insert 3 rows and 2 columns.
				getSheet().getCells().insertRows(cell.getRow() + 1, rowNum -1);
				getSheet().getCells().insertColumns(cell.getColumn() + 1, colNum -1);
				if(this.processedZone != null)
				{
					this.processedZone.setAddedColumns(colNum -1);
					this.processedZone.setTotalRows(rowNum - 1);
					this.processedZone.setSingleField(false);
				}
			}
			// Neighbouring rows and columns are stretched over the new block before any content is
			// written into it.
			mergeCells(this.getSheet(), cell, rowNum, colNum);

			// The second pass writes content. rowsToAdd is the row offset, from the target cell,
			// where the next fragment or table goes.
			html = Jsoup.parse(htmlValue);
			html.outputSettings().indentAmount(0).prettyPrint(false);
			tables = html.getElementsByTag("table");
			int rowsToAdd = 0;
			for (Element table : tables)
			{
				String textBefore = html.outerHtml().substring(0, html.outerHtml().indexOf(table.outerHtml()));
				// The remainder is cut before the td escaping below changes the table. Later
				// tables therefore still match their original markup in the reparsed document.
				htmlValue = html.outerHtml().substring(html.outerHtml().indexOf(table.outerHtml()))
						.replace(table.outerHtml(), "");
				Document htmlBefore = Jsoup.parse(textBefore);
				if (!htmlBefore.text().isEmpty() || textBefore.contains(IMG))
				{
					// Empty paragraphs and table-wrap openers are dropped, and the fragment is
					// escaped for XLSX before it is written.
					textBefore = textBefore.replaceAll(EMPTY_PARAGRAPHS, "").replaceAll("<div class=[\"']table-wrap[\"']>", "");
					textBefore = SecurityUtils.escapeCodeExecutionMarkupFunction(textBefore, "XLSX", false);
					if(htmlBefore.text().startsWith("'") && this.getComponentContainer().isOutputCsv())
					{
						textBefore = StringUtils.replaceOnce(textBefore, "'", "''");
					}
					if (textBefore.contains(IMG))
					{
						this.setImageValue(getSheet().getCells().get(cell.getRow() + rowsToAdd, cell.getColumn()),
								textBefore, this.getSheet(), imageFieldProcessor);
					} else
					{
						getSheet().getCells().get(cell.getRow() + rowsToAdd, cell.getColumn()).setHtmlString(textBefore);
					}
					// Each text fragment occupies a single row merged across the full table width.
					getSheet().getCells().merge(cell.getRow() + rowsToAdd, cell.getColumn(), 1, colNum);
					rowsToAdd++;
				}

				// Each table cell's content is escaped. For CSV output a leading apostrophe is
				// doubled so one remains in the output.
				table.select("td, th").forEach(td -> {
					String text = SecurityUtils.escapeCodeExecutionMarkupFunction(td.html(), "XLSX", false);
					if (text.startsWith("'") && this.getComponentContainer().isOutputCsv())
					{
						text = "'" + text;
					}
					td.html(text);
				});

				// The table is rendered in a scratch workbook; its used cells come back as a range
				// pasted at the current offset.
				Range newWbRange = this.getRange(table.outerHtml());

				int firstRow = cell.getRow() + rowsToAdd;
				int firstColumn = cell.getColumn();
				// The offset moves past the table's rendered rows, which can differ from its tr
				// count after blank rows are deleted.
				rowsToAdd += newWbRange.getRowCount();

				Range htmlRange = this.getSheet().getCells().createRange(firstRow, firstColumn,
						newWbRange.getRowCount(), newWbRange.getColumnCount());
				PasteOptions pasteOptions = new PasteOptions();
				pasteOptions.setPasteType(0);
				// Blank source cells do not overwrite the destination.
				pasteOptions.setSkipBlanks(true);
				htmlRange.copy(newWbRange, pasteOptions);

				html = Jsoup.parse(htmlValue);
				html.outputSettings().indentAmount(0).prettyPrint(false);

				if (isTableGrid)
				{
					// For grid tables only the alignment flags are applied to the pasted range;
					// its other formatting is kept.
					Style style = this.getSheet().getWorkbook().createStyle();
					style.setHorizontalAlignment(7);
					StyleFlag flag = new StyleFlag();
					flag.setAlignments(true);
					htmlRange.applyStyle(style, flag);
				}
			}

			// Whatever remains after the last table is written at the final offset, with the same
			// cleaning, escaping and merging as the fragments before tables.
			Document htmlAfter = Jsoup.parse(html.outerHtml()) ;
			if (!htmlAfter.text().isEmpty() || html.outerHtml().contains(IMG))
			{
				String textAfter = html.outerHtml();
				textAfter = textAfter.replaceAll(EMPTY_PARAGRAPHS, "").replaceAll("<div class=[\"']table-wrap[\"']>",
						"");
				textAfter = SecurityUtils.escapeCodeExecutionMarkupFunction(textAfter, "XLSX", false);
				if(htmlAfter.text().startsWith("'") && this.getComponentContainer().isOutputCsv())
				{
					textAfter = StringUtils.replaceOnce(textAfter, "'", "''");
				}
				if (textAfter.contains(IMG))
				{
					this.setImageValue(getSheet().getCells().get(cell.getRow() + rowsToAdd, cell.getColumn()),
							textAfter, this.getSheet(), imageFieldProcessor);
				} else
				{
					getSheet().getCells().get(cell.getRow() + rowsToAdd, cell.getColumn()).setHtmlString(textAfter);
				}
				getSheet().getCells().merge(cell.getRow() + rowsToAdd, cell.getColumn(), 1, colNum);
			}


		} catch (Exception ex)
		{
			LOGGER.error("Error parsing table value", ex);
			cell.setHtmlString(value);
		}
	}

	/**
	 * Walks the cells of a rowNum by colNum block starting at the cell. At the first non-empty or
	 * merged cell it returns the range from the cell to the last empty cell seen; if there is
	 * none, it returns the whole block. The starting cell is accepted without a check.
	 */
	private Range getDrawableRange(Worksheet sheet, Cell cell, int rowNum, int colNum)
	{
		Range range = sheet.getCells().createRange(cell.getRow(), cell.getColumn(), rowNum, colNum);
		Iterator it = range.iterator();
		Cell lastCell = (Cell) it.next();
		while (it.hasNext())
		{
			Cell c = (Cell) it.next();
			if(c.getStringValue().isEmpty() && !c.isMerged())
			{
				lastCell = c;
			} else
			{
				return sheet.getCells().createRange(cell.getName(),lastCell.getName());
			}
		}
		return range;
	}

	/**
	 * Four passes, over columns left of the block, columns right of it, rows above it and rows
	 * below it. For each line it counts filled cells alongside the block, stopping at two. Exactly
	 * one filled cell merges the whole span into one; a failure there is only logged. With more,
	 * each run of empty unmerged cells is merged with the next filled cell. Example: values at
	 * offsets 0 and 2 of four rows merge offsets 1 and 2, and leave offset 3 alone.
	 */
	private void mergeCells(Worksheet sheet, Cell cell, int rowNum, int colNum)
	{
		int i;
		for(i = 0; i < cell.getColumn(); i++)
		{
			int filledCells =0;
			for(int j = cell.getRow(); j < (cell.getRow() + rowNum); j++)
			{
				if(!sheet.getCells().get(j,i).getStringValue().isEmpty() && ++filledCells > 1)
				{
					break;
				}
			}
			if(filledCells == 1)
			{
				try
				{
					sheet.getCells().merge(cell.getRow(), i, rowNum, 1);
				} catch (CellsException ex)
				{
					LOGGER.info("Cells could not be merged", ex);
				}
			} else if(filledCells > 1)
			{
				Integer first = null;
				for(int j = cell.getRow(); j < (cell.getRow() + rowNum); j++)
				{
					if(first == null &&  sheet.getCells().get(j,i).getStringValue().isEmpty() && !sheet.getCells().get(j,i).isMerged())
					{
						first = j;
					} else if(first != null && !sheet.getCells().get(j,i).getStringValue().isEmpty())
					{
						// Merges in the multi-value case are not caught, so a failure here reaches
						// setTableValue's fallback.
						sheet.getCells().merge(first, i, j - first + 1, 1);
						first = null;
					}

				}
			}
		}

		// Covers every column from just past the block's right edge to the sheet's last used
		// column.
		for(i = cell.getColumn() + colNum; i <=sheet.getCells().getMaxColumn(); i++)
		{
			int filledCells =0;
			for(int j = cell.getRow(); j < (cell.getRow() + rowNum); j++)
			{
				if(!sheet.getCells().get(j,i).getStringValue().isEmpty() && ++filledCells > 1)
				{
					break;
				}
			}
			if(filledCells == 1)
			{
				try
				{
					sheet.getCells().merge(cell.getRow(), i, rowNum, 1);
				} catch (CellsException ex)
				{
					LOGGER.info("Cells could not be merged", ex);
				}
			} else if(filledCells > 1)
			{
				Integer first = null;
				for(int j = cell.getRow(); j < (cell.getRow() + rowNum); j++)
				{
					if(first == null &&  sheet.getCells().get(j,i).getStringValue().isEmpty() && !sheet.getCells().get(j,i).isMerged())
					{
						first = j;
					} else if(first != null  && !sheet.getCells().get(j,i).getStringValue().isEmpty())
					{
						sheet.getCells().merge(first, i, j - first + 1, 1);
						first = null;
					}

				}
			}
		}

		// Rows above the block are merged horizontally across the block's colNum columns.
		for(i = 0; i < cell.getRow(); i++)
		{
			int filledCells =0;
			for(int j = cell.getColumn(); j < (cell.getColumn() + colNum); j++)
			{
				if(!this.getSheet().getCells().get(i,j).getStringValue().isEmpty() && ++filledCells > 1)
				{
					break;
				}
			}
			if(filledCells == 1)
			{
				try
				{
					this.getSheet().getCells().merge(i, cell.getColumn(), 1, colNum);
				} catch (CellsException ex)
				{
					LOGGER.info("Cells could not be merged", ex);
				}
			} else if (filledCells > 1)
			{
				Integer first = null;
				for(int j = cell.getColumn(); j < (cell.getColumn() + colNum); j++)
				{
					if(first == null && sheet.getCells().get(i,j).getStringValue().isEmpty() && !sheet.getCells().get(i,j).isMerged())
					{
						first = j;
					} else if(first != null  && !sheet.getCells().get(i,j).getStringValue().isEmpty())
					{
						sheet.getCells().merge(i, first, 1, j - first + 1);
						first = null;
					}

				}
			}
		}
		// In this pass the run start may be a merged empty cell, and the closing filled cell must
		// be unmerged.
		for(i = cell.getRow() + rowNum; i <= this.getSheet().getCells().getMaxRow(); i++)
		{
			int filledCells =0;
			for(int j = cell.getColumn(); j < (cell.getColumn() + colNum); j++)
			{
				if(!this.getSheet().getCells().get(i,j).getStringValue().isEmpty() && ++filledCells > 1)
				{
					break;
				}
			}
			if(filledCells == 1)
			{
				try
				{
					this.getSheet().getCells().merge(i,cell.getColumn(), 1, colNum);
				} catch (CellsException ex)
				{
					LOGGER.info("Cells could not be merged", ex);
				}
			} else if (filledCells > 1)
			{
				Integer first = null;
				for(int j = cell.getColumn(); j < (cell.getColumn() + colNum); j++)
				{
					if(first == null && sheet.getCells().get(i,j).getStringValue().isEmpty())
					{
						first = j;
					} else if(first != null  && !sheet.getCells().get(i,j).getStringValue().isEmpty() && !sheet.getCells().get(i,j).isMerged())
					{
						sheet.getCells().merge(i, first, 1, j - first + 1);
						first = null;
					}

				}
			}
		}
	}

	/**
	 * Returns true only when every cell of the inclusive area has an empty string value.
	 */
	private boolean areaIsEmpty(CellArea area)
	{
		for (int i = area.StartRow; i <= area.EndRow; i++)
		{
			for (int j = area.StartColumn; j <= area.EndColumn; j++)
			{
				if (!getSheet().getCells().get(i, j).getStringValue().isEmpty())
				{
					return false;
				}
			}
		}
		return true;
	}

	private Range getRange(String html) throws XporterRuntimeException
	{
		HtmlLoadOptions opts = new HtmlLoadOptions();
		opts.setAutoFitColsAndRows(true);
		opts.setDeleteRedundantSpaces(true);
		// Image tags are rewritten as a literal marker before loading. Cells holding an image can
		// then be found afterwards by that text and handed to setImageValue.
		Pattern pattern = Pattern.compile("<img (.+?)>");
		Matcher matcher = pattern.matcher(html);
		String htmlValue = html;
		while (matcher.find())
		{
			htmlValue = htmlValue.replace(matcher.group(0), "&lt" + "img " + matcher.group(1) + "&gt");
		}
		byte[] btsHtml = htmlValue.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream baisHtml = new ByteArrayInputStream(btsHtml);
		try
		{
			Workbook wb = new Workbook(baisHtml, opts);
			Worksheet sheet = wb.getWorksheets().get(0);
			// Blank rows and columns are deleted so the content starts at the origin, and the
			// returned range holds only used cells.
			sheet.getCells().deleteBlankColumns();
			sheet.getCells().deleteBlankRows();
			for (int x = 0; x <= sheet.getCells().getMaxRow(); x++)
			{
				for (int y = 0; y <= sheet.getCells().getMaxColumn(); y++)
				{
					Cell cell = sheet.getCells().get(x, y);
					if (cell.getStringValue().contains("&lt" + "img "))
					{
						ImageFieldProcessor imageFieldProcessor = new ImageFieldProcessor(cell.getStringValue(), sheet,
								cell, this.getComponentContainer(), this.getMappingManager(),
								this.getMappingProcessorLookup());
						String value = cell.getStringValue().replace("&lt" + "img ", "<img ").replace("&gt", ">");
						// Each image cell gets its own ImageFieldProcessor, bound to the scratch
						// sheet and cell.
						this.setImageValue(cell, value, sheet, imageFieldProcessor);
					}
				}
			}

			// Max indexes are zero-based, so a max row of 2 yields a three-row range.
			return sheet.getCells().createRange(0, 0, sheet.getCells().getMaxRow() + 1,
					sheet.getCells().getMaxColumn() + 1);
		} catch (Exception ex)
		{
			throw new XporterRuntimeException(ex);
		}
	}

	private void setImageValue(Cell cell, Object value, Worksheet worksheet, ImageFieldProcessor imageFieldProcessor)
	{
		String htmlValue = value.toString();
		Document html = Jsoup.parse(htmlValue);
		// Newlines are removed first, then br and bare p tags become newlines, so each paragraph
		// or break becomes one line of text.
		String cleanHtml = html.body().html().replaceAll("\n", "").replaceAll("<br>|<br/>|<p>|</p>", "\n").trim();
		final Style style = cell.getStyle();
		style.setTextWrapped(true);
		cell.setStyle(style);
		// One line height serves both as each image's height and as the vertical step between
		// lines.
		final int height = this.toPixelsY(" <br/>", style);
		// The lambda below needs a mutable counter, so the running y offset is an AtomicInteger.
		AtomicInteger posY = new AtomicInteger(0);
		StringBuilder result = new StringBuilder();
		// Runs of CR and LF are split as one, so empty lines disappear. split always returns at
		// least one element, so one "<br/>" is appended and the trim below always finds it.
		List<String> lines = Arrays.asList(cleanHtml.split("[\r\n]+"));
		Map<ImageModel, PairStruct<Integer, Integer>> imagesPositions = new HashMap<>();
		lines.forEach(line -> {
			Elements images = Jsoup.parse(line).select("img");
			for (Element image : images)
			{
				String elementUrl = image.attr("src");
				ImageModel imageModel = new ImageModel();
				imageModel.setExpression(elementUrl);
				imageModel.setHeight(height);
				// The x offset is the rendered width of the text before the image on its line. The
				// image's serialized form must appear literally in the line.
				String stringX = line.substring(0, line.indexOf(image.toString()));
				int posX = this.toPixelsX(stringX, style);
				imagesPositions.put(imageModel, new PairStruct<>(posX, posY.get()));
				// Replacing only the first match handles several identical images on one line in
				// turn, each measured against the text before it.
				line = StringUtils.replaceOnce(line, image.toString(), this.toSpaces(imageModel, style));
			}
			posY.addAndGet(height);
			result.append(line).append("<br/>");
		});
		// Removes the final separator so the cell does not end with an empty line.
		result.delete(result.lastIndexOf("<br/>"), result.length());
		cell.setHtmlString(result.toString());
		// Autofit runs unless either property is present and does not parse as true; with both
		// absent it runs.
		if (!(null != this.getComponentContainer().getProperties().get("document.autofit") && !Boolean.parseBoolean(String.valueOf(this.getComponentContainer().getProperties().get("document.autofit")))) &&
				!(null != this.getComponentContainer().getProperties().get("xporter.document.autofit") && !Boolean.parseBoolean(String.valueOf(this.getComponentContainer().getProperties().get("xporter.document.autofit")))))
		{
			try
			{
				int toPixelsWidth = this.toPixelsX(result.toString(), style);

				// The column is only ever widened, capped at CELL_MAX_WIDTH. The row is raised to
				// lines times line height, e.g. 3 lines at 20 px give 60 px.
				if (worksheet.getCells().getColumnWidthPixel(cell.getColumn()) < toPixelsWidth)
				{
					worksheet.getCells().setColumnWidthPixel(cell.getColumn(),
							toPixelsWidth > XporterEngineConstants.CELL_MAX_WIDTH.intValue()
									? XporterEngineConstants.CELL_MAX_WIDTH.intValue() : toPixelsWidth);
				}
				if (worksheet.getCells().getRowHeightPixel(cell.getRow()) < lines.size() * height)
				{
					worksheet.getCells().setRowHeightPixel(cell.getRow(), lines.size() * height);
				}
			} catch (Exception ex)
			{
				LOGGER.error("Error auto-fitting rows and columns.", ex);
			}
		}
		// Images are placed last, after the text and sizing are set, at the pixel offsets recorded
		// for each line.
		imagesPositions.forEach((key, val) -> imageFieldProcessor.setValue(cell, key, val.getKey(), val.getValue()));
	}
}
