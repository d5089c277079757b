/*
 * Expands a dynamic zone of an Aspose Cells worksheet over a list of issue maps and reports the
 * net change in rows. process sorts and filters the list held in dataFromContext according to the
 * zone's sortby and filter attributes. It then hands rows Yi to Yf to a processor built by
 * StaticZoneProcessor.createStaticInsideDynProcessor, and finally deletes the rows bounding the
 * zone, or the whole zone when no data is left. The issue list and its maps are changed in place.
 * Subclasses supply clear and can use copyTemplate and bluidProcessedZone.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

import com.aspose.cells.Cells;
import com.aspose.cells.PasteOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.utils.SortUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.StaticZone;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseZoneProcessor implements ZoneProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseZoneProcessor.class);
    /**
     * Given to every MappingManager built while filtering and to the inner static processor;
     * unlike the other fields it is never replaced.
     */
    private final Map<String, Object> sharedVariables;
    private Worksheet worksheet;
    private Zone zone;
    /**
     * The value of its first entry is treated as the issue list, and a filter replaces the whole
     * map with one holding only an Issues entry, or with an empty map.
     */
    private Map<String, Object> dataFromContext;
    private Map<String, Object> data;
    private ComponentContainer componentContainer;
    private ProcessParameters processParameters;
    /**
     * Together with ProcessParameters.isLastAggregatorCount, decides whether the rows bounding the
     * zone are deleted after processing.
     */
    private boolean isFromAggregator;

    public BaseZoneProcessor(Worksheet worksheet, Zone zone, Map<String, Object> dataFromContext,
                             ComponentContainer componentContainer, Map<String, Object> sharedVariables,
                             Map<String, Object> data, ProcessParameters processParameters, boolean isFromAggregator) {
        this.worksheet = worksheet;
        this.zone = zone;
        this.dataFromContext = dataFromContext;
        this.componentContainer = componentContainer;
        this.sharedVariables = sharedVariables;
        this.data = data;
        this.processParameters = processParameters;
        this.isFromAggregator = isFromAggregator;

    }

    protected abstract void clear();

    @Override
    public ZoneProcessed process() throws ProcessException {
        LOGGER.debug("Start processing zone: {}", zone);
        return apllyValues();
    }

    private ZoneProcessed apllyValues() throws ProcessException {
        LOGGER.debug("Applying values.");
        Cells cells = worksheet.getCells();

        // An absent attribute has to come back as an empty string, since isEmpty is called on the
        // result without a null check.
        String sortString = XporterBuilderUtils.getAttributeValue("sortby", this.zone.getParameters());

        if (!sortString.isEmpty()) {
            Map<String, Boolean> sortBy = SortUtils.getSortBy(sortString);
            // Sorts the list stored as the first entry's value; the result is not reassigned, so
            // the new order has to land in that list itself.
            SortUtils.sortList((List<Map<String, Object>>) dataFromContext.entrySet().iterator().next().getValue(), sortBy);
        }

        String filterString = XporterBuilderUtils.getAttributeValue("filter", this.zone.getParameters());
        List<Map<String, Object>> issuesList;

        if (!filterString.isEmpty()) {
            LOGGER.debug("There a filter to be applied.");

            LOGGER.debug("filterString: {}", filterString);


            // peek stamps each map with its position before filtering, so the filter expression
            // can read BulkIssueIndex, and maps that fail the filter keep that stamp.
            final AtomicInteger bulkIssueIndex = new AtomicInteger(0);
            issuesList = ((List<Map<String, Object>>) dataFromContext.entrySet().
                    iterator().next().getValue())
                    .stream()
                    .peek(issueMap -> issueMap.put("BulkIssueIndex", bulkIssueIndex.getAndIncrement()))
                    .filter(issueMap -> XporterBuilderUtils.evaluate(
                            filterString,
                            new MappingManager(issueMap, sharedVariables),
                            componentContainer)).collect(Collectors.toList());

            //Fix index value ( / BulkIssuesCount ) after filter
            bulkIssueIndex.set(0);
            // Renumbers the survivors from 0 and records the filtered count: if issues 0, 2 and 5
            // of six pass, they become 0, 1 and 2 with BulkIssuesCount 3.
            issuesList.forEach(issueMap -> {
                issueMap.put("BulkIssueIndex", bulkIssueIndex.getAndIncrement());
                issueMap.put("BulkIssuesCount", issuesList.size());
            });

            Map<String, Object> issuesFiltered = new HashMap<String, Object>();
            issuesFiltered.put("Issues", issuesList);
            // An empty map sends the size check below into the branch that removes the whole zone.
            dataFromContext = issuesList.isEmpty() ? Collections.emptyMap() : issuesFiltered;

        }

        LOGGER.debug("Iterating over Issues.");
        ZoneProcessed result = ZoneProcessed.builder().build();

        if (dataFromContext.size() > 0) {
            // The inner zone spans columns Xi to Xf + 1 and rows Yi to Yf, with the last row set
            // by close.
            Zone staticZone = new StaticZone(zone.getXi(), zone.getYi(), zone.getXf() + 1, null);
            staticZone.close(zone.getYf());

            ZoneProcessor staticZoneInsideFor = StaticZoneProcessor.createStaticInsideDynProcessor(
                    worksheet, staticZone, dataFromContext, componentContainer, sharedVariables, data,
                    getProcessParameters(), isFromAggregator);

            ZoneProcessed processedStaticZone = staticZoneInsideFor.process();

            //Don't delete aggregator zone markers
            if (!isFromAggregator() || getProcessParameters().isLastAggregatorCount()) {
                // Deleting row Yi - 1 shifts every row below it up by one, which is why the later
                // deletions start from Yf rather than Yf + 1.
                cells.deleteRow(zone.getYi() - 1);

                // Every branch except the aggregator one deletes row Yf + totalRows, the row that
                // was at Yf + 1 before the shift, moved down by the rows the inner processor
                // reported; for example, Yf 8 with 3 rows deletes row 11. In all of these branches
                // the reported total is the inner total minus DEF_ROWS_COUNT.
                if (processedStaticZone.getTotalRows() == 0) {
                    result.setTotalRows(-XporterEngineConstants.DEF_ROWS_COUNT);

                    cells.deleteRow(zone.getYf() + processedStaticZone.getTotalRows());
                } else if (isFromAggregator() && getProcessParameters().isLastAggregatorCount()) {
                    result.setTotalRows(processedStaticZone.getTotalRows() - XporterEngineConstants.DEF_ROWS_COUNT);
                    // On the last aggregator count, the row to delete comes from the aggregator's
                    // end line instead of the zone bounds.
                    cells.deleteRow(getProcessParameters().getAggregatorEndLine() - 2);
                } else if (processedStaticZone.getTotalRows() > 0) {
                    result.setTotalRows(processedStaticZone.getTotalRows() - XporterEngineConstants.DEF_ROWS_COUNT);
                    cells.deleteRow(zone.getYf() + processedStaticZone.getTotalRows());
                } else {
                    result.setTotalRows(-XporterEngineConstants.DEF_ROWS_COUNT + processedStaticZone.getTotalRows());
                    cells.deleteRow(zone.getYf() + processedStaticZone.getTotalRows());
                }
            }
        } else {
            // With no data, the reported change is minus the zone height plus DEF_ROWS_COUNT,
            // matching the block deleted from the row above the zone; a zone of height 4 removes 4
            // + DEF_ROWS_COUNT rows.
            result.setTotalRows((XporterEngineConstants.DEF_ROWS_COUNT + getZone().getHeight()) * -1);
            cells.deleteRows(zone.getYi() - 1, zone.getHeight() + XporterEngineConstants.DEF_ROWS_COUNT);
        }

        return result;
    }




    /**
     * Copies a block of ywindow rows by xwindow columns, starting at row currRow and column Xi of
     * zone1, onto the rows directly below it, so with currRow 10 and ywindow 2 rows 10 to 11 land
     * on 12 to 13. The destination takes its size from the source range, and an exception during
     * the copy is only logged.
     */
    protected void copyTemplate(Cells cells, int currRow, int xwindow, int ywindow, Zone zone1) {
        LOGGER.debug("Start copying template.");
        Range rangeFrom = cells.createRange(currRow, zone1.getXi(), ywindow, xwindow);
        Range rangeToInsert = cells.
                createRange(currRow + ywindow, zone1.getXi(),
                        rangeFrom.getRowCount(), rangeFrom.getColumnCount());

        PasteOptions opts = new PasteOptions();
        opts.setPasteType(0);

        try {
            rangeToInsert.copy(rangeFrom, opts);
        }catch (Exception e ) {
            LOGGER.debug("Exception copytemplate: ", e);
        }

        LOGGER.debug("Template copied.");
    }

    public Worksheet getWorksheet() {
        return worksheet;
    }

    public Zone getZone() {
        return zone;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    public void setComponentContainer(ComponentContainer componentContainer) {
        this.componentContainer = componentContainer;
    }

    public Map<String, Object> getSharedVariables() {
        return sharedVariables;
    }

    /**
     * Records added rows only when more lines were added than the height: 5 added with height 3
     * adds 2. Removed rows are recorded when fewer lines were added than removed, and the amount
     * is height minus added, so 1 added, 3 removed and height 3 give 2.
     */
    protected ZoneProcessed bluidProcessedZone(int totalAddedLinesCount, int totalRemovedLinesCount,  int height) {
        ZoneProcessed processedZone = ZoneProcessed.builder().build();

        if (totalAddedLinesCount > height) {
            processedZone.addRows(totalAddedLinesCount - height);
        }

        if (totalAddedLinesCount < totalRemovedLinesCount) {
            processedZone.addRemovedRows(height - totalAddedLinesCount);
        }
        return processedZone;
    }

    /**
     * After process has run with a filter, this returns the filtered map rather than the one
     * passed to the constructor.
     */
    public Map<String, Object> getDataFromContext() {
        return dataFromContext;
    }

    public ProcessParameters getProcessParameters() {
        return processParameters;
    }

    public boolean isFromAggregator() {
        return isFromAggregator;
    }
}
