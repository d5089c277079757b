/*
 * Renders the template text of one worksheet cell during an export and writes the result back into
 * the sheet. process reads the cell text, or the formula when mappings sit inside a formula, and
 * skips pivot-table cells. It then either runs field processors for the mappings in the cell, or
 * builds a zone for a block and hands it to DynamicZoneProcessor or AsposeZoneBuilder with an
 * iteration or conditional callback, or renders a block held wholly in one cell through a
 * temporary Aspose Words document. ProcessParameters and the shared-variables map carry state
 * between cells: break and continue rows, the aggregator end line and flags, and variables set
 * during rendering.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.HyperlinkCollection;
import com.aspose.cells.Worksheet;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterProcessingException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterRuntimeException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeWorksheetConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeZoneBuilder;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.DynamicZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.FieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.ImageFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.ImagesFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.JavascriptMappingFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.LinkFunctionFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.PropertyFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.QrCodeFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.SingleFieldProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.ConditionalZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.DynamicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.IterationMode;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.WordIterationHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.XporterProcessor;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsCellProcessor extends AsCodeBlockReplaceCallback implements AsCallback {

	private static final Logger LOGGER = LoggerFactory.getLogger(AsCellProcessor.class);

	private static final int START_POSITION = 6;
	private static final char BULLET = '\u25CF';
	/**
	 * Data keys that send a for-objects cell to the dynamic-zone path whatever its context name.
	 * processAggregator stores each item's issues under the first key, so blocks nested in an
	 * aggregator item take that path.
	 */
	private static final String[] TO_PROCESS = { "IssuesAggregator", "XLSX_CURRENT_FIELDS" };

	private static final String HYPERLINK_REGEX = "";

	/**
	 * The cell whose text is rendered and overwritten; row and column are passed separately and
	 * anchor every zone built from it.
	 */
	private Cell cell;

	private int row;

	private int column;

	/**
	 * Full data set: the source for in-cell object iterations and for the aggregator item lists.
	 * It stays null with the first constructor or until setTotalData is called, and
	 * processAggregator then does nothing.
	 */
	private Map<String, Object> totalData;

	/**
	 * Leaves totalData null, so aggregator blocks produce no output and in-cell object iterations
	 * get a null source.
	 */
	public AsCellProcessor(MappingManager mappingManager, Map<String, Object> dataFromContext,
			Map<String, Object> data, Map<String, Object> sharedVariables, Cell cell, int row, int column,
			ProcessParameters processParameters) {
		super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
		this.cell = cell;
		this.row = row;
		this.column = column;
	}

	public AsCellProcessor(MappingManager mappingManager, Map<String, Object> dataFromContext,
			Map<String, Object> data, Map<String, Object> sharedVariables, Cell cell, int row, int column,
			ProcessParameters processParameters, Map<String, Object> totalData) {
		super(mappingManager, dataFromContext, data, sharedVariables, processParameters);
		this.cell = cell;
		this.row = row;
		this.column = column;
		this.totalData = totalData;
	}

	/**
	 * Method to retrieve a list with all cell mappings even above a level of nest.
	 *
	 * e.g. #{ if-else (a,b,c)} & ${Issue.key}
	 *
	 *
	 * @param cellValue idem.
	 * @return a List of cell mappings.
	 */
	private static List<String> getCellMappings(String cellValue) {
		// Collects outermost mappings in order of appearance. index marks the closing brace of the
		// last mapping taken, so a pattern match that starts inside it (start < index) is skipped.
		// Example: for "${a{b}}" the brace scan reaches count 0 at the final brace, adds the whole
		// text once, and ignores any inner match.
		List<String> result = new ArrayList<>();
		int index = 0;
		Matcher fieldMatcher = Pattern.compile(XporterMacroPatternConstants.BASIC_MAPPINGS).matcher(cellValue);
		while (fieldMatcher.find()) {
			String group = fieldMatcher.group();
			// Break and continue markers are added as matched, without a brace scan.
			if (!"#{break}".equals(group) && !"#{continue}".equals(group)) {
				final int newIndex = fieldMatcher.start();
				if (newIndex >= index) {
					index = newIndex;
					// count restarts at zero for each mapping. If the braces never balance,
					// nothing is added and index runs to the end, so all later matches are
					// skipped.
					for (int count = 0; index < cellValue.length(); index++) {
						char currChar = cellValue.charAt(index);
						if (currChar == '{') {
							count++;
						} else if (currChar == '}' && --count == 0) {
							result.add(cellValue.substring(newIndex, index + 1));
							break;
						}
					}
				}
			} else {
				result.add(group);
			}
		}
		return result;
	}

	@Override
	public ZoneProcessed process(final Worksheet sheet, ComponentContainer componentContainer, final Zone zone)
			throws ProcessException {
		// Stays null unless a branch sets it; the single-field default is applied at the end.
		ZoneProcessed processedZone = null;
		String cellValue = cell.getStringValue().trim();
		if (cell.isFormula()) {
			// For a formula cell, the formula text is used when the computed string is empty;
			// otherwise the computed string is used untrimmed.
			cellValue = ("".equals(cell.getStringValue())) ? cell.getFormula().trim() : cell.getStringValue();
			// TO ALLOW FIELDS WITHIN FORMULA
			Matcher fieldMappingMatcher = Pattern.compile(XporterMacroPatternConstants.BASIC_MAPPINGS)
					.matcher(cell.getStringValue());
			Matcher fieldFormulaPointerMatcher = Pattern.compile(XporterMacroPatternConstants.SIMPLE_XLSX_CELL_POINTER)
					.matcher(cell.getFormula());
			// The formula text replaces the value when the formula has no cell pointer but its
			// computed text contains a mapping, or when the cell shows an error value.
			if ((!fieldFormulaPointerMatcher.find() && fieldMappingMatcher.find()) || cell.isErrorValue()) {
				cellValue = cell.getFormula().trim();
			}
		}

		// Cells inside a pivot table are left untouched
		if (!AsposeWorksheetConverter.isInsidePivotTable(sheet, cell)) {
			// A new zone builder and processor lookup are created on every call; nothing is cached
			// between cells.
			AsposeZoneBuilder asBuilder = new AsposeZoneBuilder(sheet, componentContainer);
			ProcessorLookup processorLookup = new ProcessorLookup();

			// An empty or blank cell skips all work and gets the single-field result.
			if (cellValue != null && !"".equals(cellValue.trim())) {
				// Both flags mean a whole block, opener and end marker, sits in this one cell.
				// That sends it to the Words-document rendering branch instead of a multi-row
				// zone.
				boolean checkIssues = PatternHelper.isMapingStartForObjects(cellValue) && cellValue.contains("&{end}");
				boolean checkHashtag = cellValue.contains("#{for") && cellValue.contains("#{end}");
				boolean checkIfPrefixHashtagTerminator = cellValue.contains("") && cellValue.contains("#{end}");

				// Recorded before any branching, so a break marker sets the flag and stores one
				// less than the cell's row index even in a plain-field cell.
				if (cellValue.contains("#{break}")) {
					getProcessParameters().setIsToBreak(true);
					getProcessParameters().setBreakContinueRow(cell.getRow() - 1);
				}

				if (!checkIssues && !checkHashtag && !checkIfPrefixHashtagTerminator && !cellValue.startsWith("")
						&& !cellValue.startsWith("#{for") && !PatternHelper.isForObjects(cellValue)
						&& !PatternHelper.isForEntries(cellValue) && !PatternHelper.isForAggregator(cellValue)
						&& !PatternHelper.isIntentionalFor(cellValue)) {
					// This result object is passed into the field processors, which receive it
					// alongside the cell.
					processedZone = ZoneProcessed.builder().withSingleField(true).build();
					List<String> cellMappings = getCellMappings(cellValue);
					LOGGER.debug("Cell value: {}", cellValue);

					// A cell holding exactly one mapping is handled by a dedicated processor
					if (cellMappings.size() == 1
							&& (cellValue.startsWith("${") || cellValue.startsWith("%{") || cellValue.startsWith("!{"))
							&& cellValue.endsWith("}")) {
						// A mapping with a function is resolved by ProcessorLookup; the later
						// checks pick a processor by prefix or by shape.
						FunctionField function = XporterBuilderUtils.getFunction(cellValue);
						FieldProcessor fieldProcessor;
						if (function != null) {
							fieldProcessor = processorLookup.lookup(cellValue, sheet, cell, componentContainer,
									super.getMappingManager(), processedZone);
						} else if (cellValue.startsWith("")) {
							fieldProcessor = new LinkFunctionFieldProcessor(cellValue, sheet, cell,
									componentContainer, getMappingManager(), new MappingProcessorLookup());
						} else if (cellValue.startsWith("${qrcode(")) {
							fieldProcessor = new QrCodeFieldProcessor(cellValue, sheet, cell, componentContainer,
									getMappingManager(), new MappingProcessorLookup());
						} else if (cellValue.startsWith("!{")) {
							fieldProcessor = new ImageFieldProcessor(cellValue, sheet, cell, componentContainer,
									getMappingManager(), new MappingProcessorLookup());
						} else if (!cellValue.matches("\\$\\{(.*Images)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
								&& !cellValue.matches("\\$\\{(.*\\.Image)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
								&& !cellValue.matches("\\$\\{(.*Evidences\\[.*\\]\\.Evidence)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")
								&& !cellValue.matches("\\$\\{(.*Attachments\\[.*\\]\\.Attachment)((\\|maxwidth=(\\d+)|\\|maxheight=(\\d+)|\\|sortby=(name|date|Date|Name)|\\|width=(\\d+)|\\|height=(\\d+))*)}")) {
							if (cellValue.matches(XporterMacroPatternConstants.PROP_MACRO_CONST)) {
								fieldProcessor = new PropertyFieldProcessor(cellValue, sheet, cell, componentContainer,
										super.getMappingManager(), new MappingProcessorLookup());
							} else if (cellValue.startsWith("${%{")) {
								fieldProcessor = new JavascriptMappingFieldProcessor(cellValue, sheet, cell,
										componentContainer, super.getMappingManager(), new MappingProcessorLookup(),
										null);
							} else {
								fieldProcessor = new SingleFieldProcessor(cellValue, sheet, cell, componentContainer,
										super.getMappingManager(), new MappingProcessorLookup(), processedZone);
							}
						} else {
							fieldProcessor = new ImagesFieldProcessor(cellValue, sheet, cell, componentContainer,
									getMappingManager(), new MappingProcessorLookup(), processedZone);
						}

						// Filter and processing errors are logged and swallowed, so the cell keeps
						// whatever the processor wrote; any other exception propagates to the
						// caller.
						try {
							fieldProcessor.execute();
						} catch (InvalidFilterException e) {
							LOGGER.error("Invalid Filter {}", e.getFilter(), e);
						} catch (XporterProcessingException e) {
							LOGGER.error("Exporter processing exception", e);
						}
						LOGGER.debug("Cell {} value: {}", cell.getName(), cellValue);
					} else {
						// Reached when the cell holds several mappings, or text around one.
						// Example: "Key: ${Issue.key}" has one mapping but does not start with
						// "${". Each mapping is processed in order against the same cell.
						for (String mapping : cellMappings) {
							FieldProcessor fieldProcessor = processorLookup.lookup(mapping, sheet, cell,
									componentContainer, super.getMappingManager(), processedZone);
							try {
								fieldProcessor.execute();
							} catch (InvalidFilterException e) {
								LOGGER.error("Invalid Filter {}", e.getFilter(), e);
							} catch (XporterProcessingException e) {
								LOGGER.error("Exporter processing exception", e);
							}
							LOGGER.debug("Cell {} value: {}", cell.getName(), cellValue);
						}
					}
				} else {
					// Break is checked first, so a cell holding both markers only sets the break
					// flag; continue stores the row and raises the continue flag.
					if (cellValue.contains("#{break}")) {
						getProcessParameters().setIsToBreak(true);
						getProcessParameters().setBreakContinueRow(cell.getRow() - 1);
					} else if (cellValue.contains("#{continue}")) {
						getProcessParameters().setBreakContinueRow(cell.getRow() - 1);
						getProcessParameters().setIsToForContinue(true);
					}

					boolean isIntentionalFor = PatternHelper.isIntentionalFor(cellValue);

					if (!checkIssues && !checkHashtag && !checkIfPrefixHashtagTerminator) {
						// The first entry of the data map is read here, so this branch requires a
						// non-empty data map. Which entry counts as first depends on the map
						// implementation the caller passed in.
						if ((PatternHelper.isForObjects(cellValue) && PatternHelper.getForContext(cellValue)
								.equalsIgnoreCase(getData().entrySet().iterator().next().getKey()))
								|| PatternHelper.isForEntries(cellValue)
								|| Arrays.asList(TO_PROCESS).contains(getData().entrySet().iterator().next().getKey())) {
							// The zone runs from the opener to "&{end}". The inline pattern
							// accepts "&{for ...}" with optional filter or sortby parts, and its
							// negative lookahead keeps the bulkFixVersions context out of this
							// branch.
							Zone newZone = AsposeWorksheetConverter.retrieveDynamicZone(sheet, row, column,
									PatternHelper.isForEntries(cellValue)
											? XporterMacroPatternConstants.FOR_ENTRIES_PATTERN
											: "&\\{for ((\\w*\\s*)=\\s*)*(?!(?:bulkFixVersions))[a-zA-Z0-9_]*((\\|filter=%\\{(.*?(?:.*?\\{.*?}.*?)*.*?)})?|(\\|sortby\\s*=\\s*([a-zA-Z\\s,]*)))*}(\\r)*",
									"&{end}");

							ZoneProcessor zoneProcessor = new DynamicZoneProcessor(sheet, newZone,
									super.getDataFromContext(), componentContainer, super.getSharedVariables(),
									super.getData(), getProcessParameters(), false);

							processedZone = zoneProcessor.process();

						} else if (PatternHelper.isForAggregator(cellValue)
								&& "bulkFixVersions".equals(PatternHelper.getForContext(cellValue))) {

							Matcher forVersionsMatcher = Pattern.compile("").matcher(cellValue);
							String aggregatorType = "";
							if (forVersionsMatcher.find()) {
								aggregatorType = forVersionsMatcher.group(3);
							}
							Zone newZone = AsposeWorksheetConverter.retrieveDynamicZone(sheet, row, column,
									XporterMacroPatternConstants.FOR_AGGREGATOR_PATTERN + aggregatorType.trim() + "}",
									"&{end}");

							// Initial end line is row + 2 × height + 2. For example, row 10 with a
							// zone height of 3 gives 18. processAggregator then adds the height
							// once for each middle item.
							getProcessParameters().setAggregatorEndLine(row + newZone.getHeight() * 2 + 2);

							processedZone = processAggregator(sheet, componentContainer, null, cellValue, newZone,
									aggregatorType);
							// processAggregator sets this flag while handling the last item;
							// clearing it here keeps it from reaching later cells.
							super.getProcessParameters().setIsLastAggregatorCount(false);

						} else if (cellValue.startsWith("#{for")) {
							// A vertical zone that spans a merged range: at column 2 with three
							// merged columns it ends at column 5. findEndCodeBlock extends it down
							// to "#{end}" before the iteration callback runs.
							Zone newZone = new DynamicZone(column, row,
									cell.isMerged() ? column + cell.getMergedRange().getColumnCount() : column,
									IterationMode.VERTICAL, cellValue);
							AsposeWorksheetConverter.findEndCodeBlock(sheet, newZone,
									XporterMacroPatternConstants.FOR_PATTERN, "#{end}");
							processedZone = asBuilder.process(new AsIterationReplaceCallback(
									super.getMappingManager(), super.getDataFromContext(), super.getData(),
									super.getSharedVariables(), getProcessParameters()), newZone);

						} else if (cellValue.startsWith("")) {
							// The condition text handed to the zone is the cell text from
							// START_POSITION up to two characters before its end.
							Zone newZone = new ConditionalZone(column, row,
									cell.isMerged() ? (column + cell.getMergedRange().getColumnCount()) : column,
									IterationMode.VERTICAL,
									cellValue.substring(START_POSITION, cellValue.length() - 2));
							AsposeWorksheetConverter.findEndCodeBlock(sheet, newZone, null, "#{end}");

							processedZone = asBuilder.process(new AsConditionalReplaceCallback(getMappingManager(),
									super.getDataFromContext(), super.getData(), getSharedVariables(),
									getProcessParameters()), newZone);
						} else if (isIntentionalFor) {
							// The zone from this exact cell text to "&{end}" is not rendered. The
							// result reports it ignored and removed, with newZone.getYf() - row +
							// DEF_ROWS_COUNT rows, so the caller can account for the rows it
							// spans.
							LOGGER.debug("Wrong for block. This zone will be ignored!");
							Zone newZone = AsposeWorksheetConverter.retrieveDynamicZone(sheet, row, column,
									Pattern.quote(cellValue), "&{end}");
							AsposeWorksheetConverter.findEndCodeBlock(sheet, newZone, null, "&{end}");
							processedZone = ZoneProcessed.builder().withTotalRows(
									newZone.getYf() - row + XporterEngineConstants.DEF_ROWS_COUNT).withIgnoreZone(true)
									.build();
							processedZone.setRemoved(true);
						}
					} else {
						// Used as the data source when the block is not an object iteration;
						// object iterations read totalData instead.
						Map<String, Object> issueListTemp = new HashMap<>(getMappingManager().getIssueMap());
						try {
							// The block text, after replaceIterations, is written into an empty
							// Words document. Shared variables seed the processing model, and
							// local variables are copied back afterwards so cells processed later
							// can read them.
							Document tempDoc = new Document();
							DocumentBuilder tempBuilder = new DocumentBuilder(tempDoc);

							tempBuilder
									.write(XporterBuilderUtils.replaceIterations(cellValue, getMappingManager()));
							DataProcessingModel dataProcessing = new DataProcessingModel();
							getSharedVariables().forEach(dataProcessing::addLocalVar);
							XporterProcessor xporter = checkIssues
									? new XporterProcessor(totalData, WordIterationHelper.iterationDefinition(),
											componentContainer)
									: new XporterProcessor(issueListTemp,
											WordIterationHelper.iterationDefinition(), componentContainer);
							Document resultDoc = xporter.process(tempDoc, super.getProcessParameters(),
									dataProcessing);
							getSharedVariables().putAll(dataProcessing.getLocalVars());

							if (cell.getValue().toString().contains("")) {
								String html = resultDoc.getFirstSection().getBody().toString(50);
								// The rendered body is reparsed with jsoup with pretty printing
								// off. Style attributes are stripped from every element and empty
								// block elements are removed before the HTML is set on the cell.
								org.jsoup.nodes.Document parsedResult = Jsoup.parse(html);
								parsedResult.outputSettings().indentAmount(0).prettyPrint(false);
								Elements lis = parsedResult.select("");
								lis.forEach(li -> li.prepend(""));
								for (Element e : parsedResult.getAllElements()) {
									e.removeAttr("style");
								}

								for (Element e : parsedResult.getElementsByTag("")) {
									if (!e.hasText() && e.isBlock()) {
										e.remove();
									}
								}
								html = parsedResult.body().html();

								cell.setHtmlString(html);
							} else {
								// Form feeds are dropped and carriage returns become line feeds,
								// so the rendered paragraphs turn into line breaks inside the
								// cell.
								String stringValue = resultDoc.getText().replace("\f", "").replace('\r', '\n');

								String objectValue = stringValue.replaceAll("", "").replaceAll("", "");
								Matcher dateFormatMatcher = Pattern.compile("").matcher(cellValue);
								Matcher integerFormatMatcher = Pattern.compile("").matcher(objectValue);
								Matcher doubleFormatMatcher = Pattern.compile("")
										.matcher(objectValue.replace('.', ','));
								Matcher hyperlinkMatcher = Pattern.compile(HYPERLINK_REGEX).matcher(objectValue);

								boolean toContinue = true;
								Object finalValue;
								// When a date mapping is found and the text parses with its
								// format, the mapping itself is written back and processed as a
								// field. toContinue then stops the plain value from overwriting
								// it. A parse failure falls back to the raw text.
								if (!StringUtils.isEmpty(objectValue) && dateFormatMatcher.find()) {
									try {
										finalValue = LocalDate.parse(objectValue,
												DateTimeFormatter.ofPattern(dateFormatMatcher.group(1)));

										String dateFormatMapping = dateFormatMatcher.group(0);
										cell.setValue(dateFormatMapping);
										FieldProcessor fieldProcessorAux = processorLookup.lookup(dateFormatMapping,
												sheet, cell, componentContainer, super.getMappingManager(),
												processedZone);

										try {
											fieldProcessorAux.execute();
										} catch (InvalidFilterException e) {
											LOGGER.error("Invalid Filter {}", e.getFilter(), e);
										} catch (XporterProcessingException e) {
											LOGGER.error("Exporter processing exception", e);
										}

										toContinue = false;
									} catch (DateTimeParseException e) {
										finalValue = stringValue;
									}
								} else if (integerFormatMatcher.matches()) {
									finalValue = Integer.valueOf(objectValue);
								} else if (doubleFormatMatcher.matches()) {
									finalValue = Double.valueOf(objectValue);
								} else if (hyperlinkMatcher.find()) {
									HyperlinkCollection hyperlinks = sheet.getHyperlinks();
									hyperlinks.add(cell.getName(), 1, 1, hyperlinkMatcher.group(1));
									hyperlinkMatcher.reset();
									StringBuffer sb = new StringBuffer();
									while (hyperlinkMatcher.find()) {
										hyperlinkMatcher.appendReplacement(sb, hyperlinkMatcher.group(2));
									}
									hyperlinkMatcher.appendTail(sb);
									finalValue = sb.toString();
								} else {
									finalValue = stringValue;
								}

								if (toContinue) {
									// Text at or above CELL_MAX_CHARS is split into fixed-length
									// chunks of stringValue. The first chunk stays in the cell and
									// each further chunk goes into a newly inserted row below, in
									// the same column. Example: 2.5 × the limit gives three
									// chunks, two inserted rows, and totalRows 2.
									if (finalValue.toString().length()
											< XporterEngineConstants.CELL_MAX_CHARS.intValue()) {
										cell.setValue(finalValue);
									} else {
										List<Object> values = Lists.newArrayList(
												Splitter.fixedLength(XporterEngineConstants.CELL_MAX_CHARS)
														.split(stringValue));
										cell.setValue(values.get(0));
										values.remove(0);
										final AtomicInteger count = new AtomicInteger();
										values.forEach(v -> {
											count.getAndIncrement();
											sheet.getCells().insertRow(cell.getRow() + count.get());
											sheet.getCells().get(cell.getRow() + count.get(), cell.getColumn())
													.setValue(v);
										});

										processedZone = ZoneProcessed.builder().withSingleField(false).build();
										processedZone.setTotalRows(count.get());
									}
								}
							}

						} catch (Exception ex) {
							// Any failure while rendering the block, parse errors included, is
							// rethrown unchecked.
							throw new XporterRuntimeException(ex);
						}
					}

				}
			}
		}

		if (processedZone == null) {
			processedZone = ZoneProcessed.builder().withSingleField(true).build();
		}

		return processedZone;
	}

	private ZoneProcessed processAggregator(final Worksheet sheet, ComponentContainer componentContainer,
			ZoneProcessed processedZone, String cellValue, Zone newZone, String aggregatorType)
			throws ProcessException {
		// Starts from the passed result, which the caller gives as null. The method returns the
		// last item's result, or null if no item runs.
		ZoneProcessed tempZoneProcessed = processedZone;

		int initialRow = 0;
		int count = 0;
		if (null != totalData && !"".equals(aggregatorType)) {
			List<Map<String, Object>> aggregatorItems = (List<Map<String, Object>>) totalData.get(aggregatorType);
			// The list inside totalData is reversed in place. Every copy is inserted at the same
			// row below the template, pushing earlier copies down, and the last item processed
			// fills the template. Together this leaves the items top to bottom in their stored
			// order before the reversal.
			Collections.reverse(aggregatorItems);
			for (Map<String, Object> aggIter : aggregatorItems) {

				Zone zoneProcessing;

				// Every item except the last gets freshly inserted rows and a copy of the
				// template. With 3 items, counts 0 and 1 insert copies, and count 2 renders the
				// template and sets the last-aggregator flag.
				if (count < ((List<Map<String, Object>>) totalData.get(aggregatorType)).size() - 1) {
					initialRow = row + newZone.getHeight() + 1;
					LOGGER.debug("Inserting rows");
					sheet.getCells().insertRows(initialRow, newZone.getHeight());
					LOGGER.debug("Rows created");
					LOGGER.debug("Duplicating template zone");
					try {
						// A failed copy is only logged; the item is still processed on the
						// inserted rows.
						super.copyTemplate(sheet.getCells(), newZone.getYi(), column, newZone.getWidth(), newZone);
					} catch (Exception e) {
						LOGGER.debug("", e);
					}
					LOGGER.debug("Duplicating template zone...done");
					// The iteration mode is read from the mode attribute of the cell text.
					IterationMode iterationMode = IterationMode
							.getEnum(XporterBuilderUtils.getAttributeValue("mode", cellValue, false));
					zoneProcessing = new DynamicZone(column, initialRow,
							cell.isMerged() ? column + cell.getMergedRange().getColumnCount() : column, iterationMode,
							cellValue);
					zoneProcessing.close(initialRow + newZone.getHeight());
				} else {
					zoneProcessing = newZone;
					super.getProcessParameters().setIsLastAggregatorCount(true);
				}

				// Only middle items extend the end line. With 3 items only count 1 adds the
				// height, so row 10 and height 3 give 18 + 3 = 21.
				if ((count > 0 && count < ((List<Map<String, Object>>) totalData.get(aggregatorType)).size() - 1)) {
					getProcessParameters().setAggregatorEndLine(
							getProcessParameters().getAggregatorEndLine() + newZone.getHeight());
				}

				Map<String, Object> issuesMapList = new HashMap<>();

				// Each item's "<type>.issues" value becomes the whole data set under the
				// IssuesAggregator key.
				issuesMapList.put("IssuesAggregator", aggIter.get(aggregatorType + ".issues"));

				// This replaces the inherited data and context maps, and they are not restored
				// after the loop. Later use of this processor sees the last item's data.
				super.setData(issuesMapList);
				super.setDataFromContext(issuesMapList);
				// Raised only while this item's zone is processed, and cleared once it finishes.
				super.getProcessParameters().setInsideAggregator(true);

				ZoneProcessor zoneProcessor = new DynamicZoneProcessor(sheet, zoneProcessing,
						super.getDataFromContext(), componentContainer, super.getSharedVariables(), super.getData(),
						getProcessParameters(), true);
				tempZoneProcessed = zoneProcessor.process();
				count++;

				super.getProcessParameters().setInsideAggregator(false);
			}
		}
		return tempZoneProcessed;
	}

	public Map<String, Object> getTotalData() {
		return totalData;
	}

	/**
	 * Setting this after construction enables the aggregator path and gives in-cell object
	 * iterations their data source.
	 */
	public void setTotalData(Map<String, Object> totalData) {
		this.totalData = totalData;
	}

}
