package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.AsCellProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.BasicZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class processes a static zone. It basically 1. clear the zone, 2. apply
 * the properties values to the cells.
 * 
 */
public class StaticZoneProcessor extends BaseZoneProcessor implements ZoneProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(StaticZoneProcessor.class);

	private boolean insideDynamicContext = false;
	private boolean mainSection = false;
	private MappingManager mappingManager;

	public StaticZoneProcessor(Worksheet worksheet, Zone zone, Map<String, Object> dataFromContext,
			ComponentContainer componentContainer, Map<String, Object> sharedVariables, Map<String, Object> data, boolean insideDynamicContext,
			boolean mainSection, MappingManager mappingManager, ProcessParameters processParameters, boolean isFromAggregator) {
		super(worksheet, zone, dataFromContext, componentContainer, sharedVariables, data, processParameters, isFromAggregator);
		this.insideDynamicContext = insideDynamicContext;
		this.mainSection = mainSection;
		this.mappingManager = mappingManager;
	}

	public static StaticZoneProcessor createMainStaticProcessor(Worksheet worksheet, Zone zone, Map<String, Object> dataFromContext,
			ComponentContainer componentContainer, Map<String, Object> sharedVariables, Map<String, Object> data, ProcessParameters processParameters,
			 boolean  isFromAggregator) {
		return new StaticZoneProcessor(worksheet, zone, dataFromContext, componentContainer, sharedVariables, data, false, true, null, processParameters, isFromAggregator);
	}

	public static StaticZoneProcessor createStaticInsideDynProcessor(Worksheet worksheet, Zone zone, Map<String, Object> dataFromContext,
			ComponentContainer componentContainer, Map<String, Object> sharedVariables, Map<String, Object> data, ProcessParameters processParameters,
			boolean  isFromAggregator) {
		return new StaticZoneProcessor(worksheet, zone, dataFromContext, componentContainer, sharedVariables, data, true, false, null, processParameters, isFromAggregator);
	}

	public static StaticZoneProcessor createStaticInsideIterProcessor(Worksheet worksheet, Zone zone, Map<String, Object> dataFromContext,
			ComponentContainer componentContainer, Map<String, Object> sharedVariables, MappingManager mappingManager,
			Map<String, Object> data, ProcessParameters processParameters, boolean  isFromAggregator) {
		return new StaticZoneProcessor(worksheet, zone, dataFromContext, componentContainer, sharedVariables, data, false, false, mappingManager, processParameters, isFromAggregator);
	}

	@Override
	public ZoneProcessed process() throws ProcessException {
		clear();
		return apllyValues();
	}

	@Override
	protected void clear() {
	}

	private ZoneProcessed apllyValues() throws ProcessException {
		Cells cells = super.getWorksheet().getCells();
		int xwindow = super.getZone().getWidth() - 1;
		int yWindow = super.getZone().getHeight();
		int currRow = super.getZone().getYi();
		List<Map<String, Object>> issueList = new ArrayList<Map<String, Object>>();
		ExportProgressInfo epi = getProcessParameters().getExportProgressInfo();
		// Only the first entry of the context data is inspected; an empty map makes next() throw
		// NoSuchElementException before any processing starts.
		if (super.getDataFromContext().entrySet().iterator().next().getValue() instanceof List<?>) {
			// checking if it is a static zone or a static zone inside a dynamic
			// zone
			// static zone inside iteration
			if (!this.isInsideDynamicContext() && !this.isMainSection()) {
				// if it is static zone we translate the map to a list in order
				// to
				// process this zone as dynamic zone
				issueList = new ArrayList<Map<String, Object>>();
				issueList.add(mappingManager.getIssueMap());
				// static zone inside dynamic zone
			} else {
				issueList = (List<Map<String, Object>>) super.getDataFromContext().entrySet().iterator().next()
						.getValue();
				// issue list empty, value not found for the key
				if (issueList.isEmpty()) {
					// With nothing to repeat over, the zone is processed once as a plain static
					// zone, so no rows are inserted below.
					this.insideDynamicContext = false;
				}
			}
		}
		int lastRowIndex = 0;
		int lastColumnIndex = 0;
		// check if value list is empty
		if (issueList.isEmpty()) {
			Map<String, Object> issueMap = super.getDataFromContext();

			if (isInsideDynamicContext()) {
				// shift rows to create space for the new zone
				LOGGER.debug("Inserting rows");
				// Room for one extra copy is made right after the zone, e.g. a zone at row 10 with
				// height 3 inserts 3 rows at row 13.
				cells.insertRows(currRow + yWindow, yWindow);
				LOGGER.debug("Rows created");
			}
			// Xf is inclusive (xwindow is width - 1) but Yf is exclusive (currRow + height), which
			// is why the row loops use < and the column loops use <=.
			Zone zoneToProcess = new BasicZone(super.getZone().getXi(), super.getZone().getXi() + xwindow, currRow, currRow
					+ yWindow);
			LOGGER.debug("Processing zone: {}", zoneToProcess);
			lastRowIndex = zoneToProcess.getYf();
			lastColumnIndex = zoneToProcess.getXf();
			boolean isZoneRemoved = false;
			// First pass: each cell is processed while rows are removed or added, so lastRowIndex,
			// currRow and i are adjusted in place to keep pointing at the same template rows.
			for (int i = zoneToProcess.getYi(); i < lastRowIndex && !isZoneRemoved; i++) {
				for (int j = zoneToProcess.getXi(); j <= lastColumnIndex && i < lastRowIndex && !isZoneRemoved; j++) {
					Cell currCell = cells.get(i, j);
					String cellValue = currCell.getStringValue();
					// process a specific cell
					AsCellProcessor cellProcessor = new AsCellProcessor(null != this.mappingManager
							? new MappingManager(issueMap, super.getSharedVariables(), this.mappingManager.getClauseIssues())
							: new MappingManager(issueMap, super.getSharedVariables()), super.getDataFromContext(), super.getData(), super.getSharedVariables(),
							currCell, i, j, this.getProcessParameters());
					try {
						ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(),
								this.getComponentContainer(), zoneToProcess);
						// delete the rows for set macro and property macro
						// if nested inside a Dynamic row loop
						if((cellValue.matches(XporterMacroPatternConstants.SET_MACRO_CONST)) 
								&& getWorksheet().getCells().getRows().get(currCell.getRow()).isBlank()) {							
								getWorksheet().getCells().deleteRow(currCell.getRow());
								// After deleteRow the next row moves up into index i; decrementing
								// i and breaking out of the column loop makes the outer i++
								// revisit that same index.
								i--;
								lastRowIndex--;
								currRow--;
								break;
						}
						else if((cellValue.matches(XporterMacroPatternConstants.PROP_MACRO_CONST))
								&& getWorksheet().getCells().getRows().get(currCell.getRow()).isBlank()) {
								getWorksheet().getCells().deleteRow(currCell.getRow());
								lastRowIndex--;
								// The row is deleted but i is kept; j is set one before the zone's first
								// column and the j++ restarts the columns, so the shifted-up row is scanned
								// from the zone's first column rather than column 0 of the sheet.
								j = zoneToProcess.getXi() - 1;
						}
						if (null != processedZone) {
							if (!processedZone.isSingleField()) {
								// this is for the special case the marker was
								// deleted and used to define the endZone
								lastRowIndex += processedZone.getTotalRows();
								lastColumnIndex += processedZone.getAddedColumns();
								xwindow += processedZone.getAddedColumns();
								// if the current row gets to the be row where
								// the macro was inserted (the last) we finish
								// here
								if (lastRowIndex + 1 == zoneToProcess.getYi()) {
									// break this row
									isZoneRemoved = true;
								} else if (processedZone.isRemoved()) {
									// When the processed zone was removed, the columns of this row
									// are rescanned from the start.
									j = -1;
								}
							}
						}
					} catch (XporterInterruptException ex) {
						throw ex;
					} catch (Exception ex) {
						LOGGER.error("Error processing cell value", ex);
					}
				}
				if (!isZoneRemoved && currRow < lastRowIndex) {
					currRow++;
				}
			}

			LOGGER.debug("Last row processed: {}", lastRowIndex);
			if (this.mainSection) {
				// Progress counts cells: e.g. lastColumnIndex 4 and lastRowIndex 20 give a maximum
				// of 5 * 20 = 100 steps.
				epi.setMaxProgress((lastColumnIndex + 1) * lastRowIndex);
			}
			int index = 0;
			// now process the global macros row by row to avoid any macro
			// interpreted with empty data
			for (int i = zoneToProcess.getYi(); i < lastRowIndex; i++) {
				for (int j = zoneToProcess.getXi(); j <= lastColumnIndex; j++) {
					Cell currCell = cells.get(i, j);
					AsCellProcessor cellProcessor = new AsCellProcessor(null != this.mappingManager
							? new MappingManager(issueMap, super.getSharedVariables(), this.mappingManager.getClauseIssues())
							: new MappingManager(issueMap, super.getSharedVariables()), super.getDataFromContext(), super.getData(), super.getSharedVariables(),
							currCell, i, j, this.getProcessParameters());
					try {
						ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(),
								this.getComponentContainer(), zoneToProcess);
						if (null != processedZone && (this.isInsideDynamicContext() || this.isMainSection())) {
							// Rows added by a macro move currRow forward only for dynamic or main
							// zones; for a zone inside an iteration the caller tracks them.
							currRow += processedZone.getTotalRows();
						}
					} catch (XporterInterruptException ex) {
						throw ex;
					} catch (Exception ex) {
						LOGGER.error("Error processing cell value", ex);
					}
					if (this.mainSection) {
						index++;
						epi.setCurrentProgress(index, this.getComponentContainer().getExportProgressManager());
					}
				}
			}
		} else {
			int count = 0;
			if (this.mainSection) {
				// In the list branch progress is counted per issue rather than per cell.
				epi.setMaxProgress(issueList.size());
			}

			for (Map<String, Object> issueMap : issueList) {
				if (!getProcessParameters().isToBreak()) {
					// this is the normal case
					if (count < issueList.size() - 1 && !isFromAggregator()) {
						if (isInsideDynamicContext()) {
							// shift rows to create space for the new zone
							LOGGER.debug("Inserting rows");
							cells.insertRows(currRow + yWindow, yWindow);
							LOGGER.debug("Rows created");
						}
						// copy the template to the new allocated rows
						LOGGER.debug("Duplicating template zone");
						// The copy comes before processing because processing replaces macros in
						// place, which would leave no template to copy.
						super.copyTemplate(cells, currRow, xwindow, yWindow, super.getZone());
						LOGGER.debug("Duplicating template zone...done");
					}
					// if we are inside a dynamic context then we copy the zone
					// to a new available area (already done) otherwise we do
					// nothing and just process the zone
					Zone zoneToProcess = new BasicZone(super.getZone().getXi(), super.getZone().getXi() + xwindow, currRow, currRow
							+ yWindow);
					LOGGER.debug("Processing zone: {}", zoneToProcess);
					boolean isZoneRemoved = false;
					lastRowIndex = zoneToProcess.getYf();
					lastColumnIndex = zoneToProcess.getXf();
					for (int i = zoneToProcess.getYi(); i < lastRowIndex && !isZoneRemoved; i++) {
						for (int j = zoneToProcess.getXi(); j <= lastColumnIndex && i < lastRowIndex && !isZoneRemoved; j++) {
							Cell currCell = cells.get(i, j);
							String cellValue = currCell.getStringValue();
							// process a specific cell
							AsCellProcessor cellProcessor = new AsCellProcessor(null != this.mappingManager
									? new MappingManager(issueMap, super.getSharedVariables(), this.mappingManager.getClauseIssues())
									: new MappingManager(issueMap, super.getSharedVariables()), super.getDataFromContext(), super.getData(),
									super.getSharedVariables(), currCell, i, j, this.getProcessParameters());
							try {
								ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(),
										this.getComponentContainer(), zoneToProcess);
								// A null result is logged as zero added rows and the rest of this
								// cell's handling still runs.
								LOGGER.debug("Statement processed: {} added {} rows", cellValue, null != processedZone ? processedZone.getTotalRows() : 0);
								// delete the rows for set macro 
								// if nested inside a Dynamic row loop
								if(cellValue.matches(XporterMacroPatternConstants.SET_MACRO_CONST)
									&& getWorksheet().getCells().getRows().get(currCell.getRow()).isBlank()) {										
										getWorksheet().getCells().deleteRow(currCell.getRow());										
										i--;
										lastRowIndex--;
										currRow--;
										break;
								}
								else {
									// delete the row with the property macro if it is
									// empty and nested inside a dynamic zone
									// and also restart the for inner loop
									if(cellValue.matches(XporterMacroPatternConstants.PROP_MACRO_CONST)
											&& getWorksheet().getCells().getRows().get(currCell.getRow()).isBlank()) {										
											getWorksheet().getCells().deleteRow(currCell.getRow());
											lastRowIndex--;
											j = zoneToProcess.getXi() - 1;
									}
									// The flag is set elsewhere and consumed here once: one step
									// back for the row index and currRow, then it is cleared.
									if(getProcessParameters().isDecrementStaticIndex()) {
										i--;
										getProcessParameters().setDecrementStaticIndex(false);
										currRow--;
									}
									// for continue: remove the remaining rows of this repetition and stop the row
									if(issueList.size()>1 && getProcessParameters().isToForContinue()) {
											// A for-continue removes from the continue row to the
											// current end of the repetition, including rows just
											// added by this cell, and then the row scan stops.
											cells.deleteRows(getProcessParameters().getBreakContinueRow(), lastRowIndex + processedZone.getTotalRows() - getProcessParameters().getBreakContinueRow());
											currRow = getProcessParameters().getBreakContinueRow();
											lastRowIndex = getProcessParameters().getBreakContinueRow();
											break;
									} else {
										if (null != processedZone) {
											if (!processedZone.isSingleField()) {
												// this is for the special case the
												// marker was deleted and used to
												// define the endZone
												lastRowIndex += processedZone.getTotalRows();
												lastColumnIndex += processedZone.getAddedColumns();
												xwindow += processedZone.getAddedColumns();
												// if the current row gets to the be row where
												// the macro was inserted (the last) we finish
												// here
												if (lastRowIndex + 1 == zoneToProcess.getYi()) {
													// break this row
													isZoneRemoved = true;
												} else if (processedZone.isRemoved()) {
													j = -1;
												}
											}
										}
										if (getProcessParameters().isInsideAggregator() && null != processedZone) {
											// Rows added inside an aggregator push its end line
											// forward by the same amount.
											getProcessParameters().setAggregatorEndLine(
													getProcessParameters().getAggregatorEndLine() + processedZone.getTotalRows());
										}
									}
								}
							} catch (XporterInterruptException ex) {
								throw ex;
							} catch (Exception ex) {
								LOGGER.error("Error processing cell value", ex);
							}
						}
						// currRow does not advance on a for-continue, since the row scan was cut
						// short at the continue row.
						if (!isZoneRemoved && currRow < lastRowIndex && !getProcessParameters().isToForContinue()) {
							currRow++;
						}
						if(issueList.size() > 1) {
							if(getProcessParameters().isToBreak()) {
								// On break the rows from currRow onward are dropped and the scan
								// of this issue stops.
								cells.deleteRows(currRow, lastRowIndex - currRow);
								lastRowIndex = (currRow - 1) + super.getZone().getYi();
								break;
							} else if (getProcessParameters().isToForContinue()) {
								break;
							}
						}
					}
					LOGGER.debug("Last row processed: {}", lastRowIndex);

					count++;
					boolean skipProcessStaticZone = false;
					// Stop the execution of the for command macro
					if(issueList.size() > 1) {
						// After break or continue the second pass is skipped for this issue, so
						// global macros are not applied to the truncated zone.
						if (getProcessParameters().isToForContinue() || getProcessParameters().isToBreak()) {
							skipProcessStaticZone = true;
						}
					}
					if(!skipProcessStaticZone) {
						for (int i = zoneToProcess.getYi(); i < lastRowIndex; i++) {
							// now process the global macros row by row to avoid any
							// macro interpreted with empt data
							for (int j = zoneToProcess.getXi(); j <= lastColumnIndex; j++) {
								Cell currCell = cells.get(i, j);
								AsCellProcessor cellProcessor = new AsCellProcessor(null != this.mappingManager
										? new MappingManager(issueMap, super.getSharedVariables(), this.mappingManager.getClauseIssues())
										: new MappingManager(issueMap, super.getSharedVariables()), super.getDataFromContext(), super.getData(),
										super.getSharedVariables(), currCell, i, j, this.getProcessParameters());
								try {
									ZoneProcessed processedZone = cellProcessor.process(this.getWorksheet(),
											this.getComponentContainer(), zoneToProcess);
									if (null != processedZone && (this.isInsideDynamicContext() || this.isMainSection())) {
										currRow += processedZone.getTotalRows();
									}
								} catch (XporterInterruptException ex) {
									throw ex;
								} catch (Exception ex) {
									LOGGER.error("Error processing cell value", ex);
								}
							}
						}
					}
				}
				if(issueList.size() > 1 && getProcessParameters().isToForContinue()) {
					// The continue flag and row are reset after each issue so the next issue
					// starts clean; the break flag stays set and stops all remaining issues.
					getProcessParameters().setIsToForContinue(false);
					getProcessParameters().setBreakContinueRow(0);
				}
				if (this.mainSection) {
					epi.setCurrentProgress(count, this.getComponentContainer().getExportProgressManager());
				}
			}
		}
		// Rows the zone grew by beyond its template height, e.g. Yi 10, height 3 and final
		// lastRowIndex 19 give 19 - 10 - 3 = 6.
		int totalRows = lastRowIndex - super.getZone().getYi() - yWindow;
		// Columns added beyond the template's right edge Xf.
		int totalCols = lastColumnIndex - super.getZone().getXf();
		return ZoneProcessed.builder().withTotalRows(totalRows).withAddedColumns(totalCols).build();
	}

	public boolean isInsideDynamicContext() {
		return insideDynamicContext;
	}

	public boolean isMainSection() {
		return mainSection;
	}

	public void setMainSection(boolean mainSection) {
		this.mainSection = mainSection;
	}

}
