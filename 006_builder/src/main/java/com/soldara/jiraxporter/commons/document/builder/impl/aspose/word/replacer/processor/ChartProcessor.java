package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.cells.Range;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Shape;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfoDecoy;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.AsposeExcelConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeWorksheetConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ChartModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills an embedded Excel OLE chart with export data and replaces it with a new OLE object built
 * from the processed workbook.
 */
public class ChartProcessor implements IStatementProcessor {


    private static final Logger LOGGER = LoggerFactory.getLogger(ChartProcessor.class);

    /**
     * The Data processing.
     */
    private final DataProcessingModel dataProcessing;
    /**
     * The Doc processor.
     */
    private final DocumentProcessor docProcessor;

    /**
     * Instantiates a new Chart processor.
     *
     * @param docProcessor   the doc processor
     * @param dataProcessing the data processing
     */
    public ChartProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing) {
        this.docProcessor = docProcessor;
        this.dataProcessing = dataProcessing;
    }

    /**
     * Process chart
     * Convert the Excel content to an Aspose.Words document
     *
     * @param pnm the pnm
     */
    @Override
    public void process(ProcessingNodeModel pnm) {
        LOGGER.debug("Start Chart processing.");

        ChartModel chartModel = (ChartModel) pnm.getStatementData();

        //If this chart is not an OLE object
        if (!chartModel.isOleFormat()) {
            LOGGER.warn("Unsupported Chart type.");
            // Unsupported charts are copied unchanged as the child, so the output keeps the
            // original object.
            pnm.addNewChild(pnm.deepClone());
        } else {
            // If the chart is not an Excel chart
            if (!("Excel.Sheet.8".equals(chartModel.getProgId()) ||
                    "Excel.Sheet.12".equals(chartModel.getProgId()) ||
                    "Excel.Chart.8".equals(chartModel.getProgId()))) {
                LOGGER.warn("Unsupported OleFormat");
                pnm.addNewChild(pnm.deepClone());
            } else {
                // Any failure during conversion falls back to copying the original node, as for
                // unsupported charts.
                try {
                    /* Get the chart data */
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                    // 18 is the Aspose.Words shape node type
                    if (18 == pnm.getNode().getNodeType()) {
                        ((Shape) pnm.getNode()).getOleFormat().save(outStream);
                    } else {
                        ((Shape) ((Paragraph) pnm.getNode()).getFirstChild()).getOleFormat().save(outStream);
                    }

                    /* Get the chart data as an excel workbook */
                    Workbook wb = new Workbook(new ByteArrayInputStream(outStream.toByteArray()));

                    /* Create the chart data source object */
                    Map<String, Object> data = new HashMap<String, Object>();

                    // Set when any worksheet iterates statically itself, in which case all data is
                    // passed instead of one matching issue set.
                    boolean hasForIssues = false;

                    for (Worksheet currWorksheet : wb.getWorksheets()) {
                        Range curRange = currWorksheet.getCells().getMaxDisplayRange();

                        if (AsposeWorksheetConverter.hasStaticIterations(curRange)) {
                            hasForIssues = true;
                        }
                    }

                    // Only the first entry's value type is checked, so the data map is assumed to
                    // be non-empty and uniformly typed.
                    if (!hasForIssues &&
                            this.dataProcessing.getData().entrySet().iterator().next().getValue() instanceof List) {
                        // The data is a list of issues:
                        // use the set of issues that contains the current fields

                        for (String key : this.dataProcessing.getData().keySet()) {
                            List<Map<String, Object>> iterator = (List<Map<String, Object>>) this.dataProcessing.getData().get
                                    (key);

                            // A key is chosen when one of its rows equals the current field map
                            // exactly; the first such key wins.
                            for (Map<String, Object> fieldsVariables : iterator) {
                                if (fieldsVariables.equals(this.dataProcessing.getFields())) {
                                    // We found the correct set of JIRA issues
                                    data.put(key, this.dataProcessing.getData().get(key));
                                    break;
                                }
                            }

                            // Stops at the first key that produced a match, so at most one key is
                            // put into the data.
                            if (data.size() > 0) {
                                break;
                            }
                        }

                    } else {
                        // The data is not a list of issues or the chart iterates issues itself:
                        // use all the data we got
                        data.putAll(this.dataProcessing.getData());
                    }

                    // When no row matched, all data is used so the chart still gets a data source.
                    if (data.size() == 0) {
                        data.putAll(this.dataProcessing.getData());
                    }

                    // Regarding if the current statement is within FOR statements
                    if (this.dataProcessing.isInFor()) {
                        List<String> excelUsedMappings = AsposeExcelUtils.getUsedMappings(wb, false);

                        // Inside a for loop, mappings that name an iterator variable, such as
                        // "[i]", are rewritten to the current value, such as "[3]", to look up the
                        // field value, which is then stored under the original mapping name.
                        Iterator it = this.dataProcessing.getIteratorVars().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();

                            for (String excelUsedMapping : excelUsedMappings) {
                                // We found a variable that matches the iterator variable
                                if (excelUsedMapping.contains("[" + pair.getKey() + "]")) {
                                    String processedExcelUsedMapping = excelUsedMapping.replace("[" + pair.getKey() + "]", "[" + (pair.getValue()) + "]");
                                    Object value = this.dataProcessing.getFields().get(processedExcelUsedMapping);
                                    // For list data, this casts every data value to a list and writes
                                    // into its first row, so each list must hold at least one map;
                                    // otherwise the value becomes a top-level entry.
                                    if (this.dataProcessing.getData().entrySet().iterator().next().getValue() instanceof List) {
                                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                                            ((Map) ((List) entry.getValue()).get(0)).put(excelUsedMapping, value);
                                        }
                                    } else {
                                        data.put(excelUsedMapping, value);
                                    }
                                }
                            }
                        }

                    }

                    // Add local variables for it to the data source
                    if (this.dataProcessing.getData().entrySet().iterator().next().getValue() instanceof List) {
                        // For list data, local variables go into the first row of each chosen
                        // list; otherwise they become top-level entries.
                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            ((Map) ((List) entry.getValue()).get(0)).putAll(this.dataProcessing.getLocalVars());
                        }
                    } else {
                        data.putAll(this.dataProcessing.getLocalVars());
                    }


                    /* Mapping the data into the chart */
                    AsposeExcelConverter asposeExcelConver = new AsposeExcelConverter(wb,
                            this.dataProcessing.getComponentContainer(), data, this.dataProcessing
                            .getComponentContainer()
                            .getDocumentFormatManager(), InputFormatType.XLSX, OutputFormatType
                            .XLSX, false, this.dataProcessing
                            .getComponentContainer()
                            .getProperties());

                    // Source is not a document
                    asposeExcelConver.setDocSource(false);

                    // Save original EPI to be updated on the main execution
                    ExportProgressInfo epi = this.docProcessor.getProcessParameters().getExportProgressInfo();

                    // Use a decoy EPI during the chart conversion
                    ExportProgressInfo decoyEpi = new
                            ExportProgressInfoDecoy(docProcessor.getProcessParameters()
                            .getExportProgressInfo().getProcessId());

                    // A decoy progress object is swapped in so the chart conversion does not
                    // update the main export progress; the real one is restored after, though not
                    // if convert throws.
                    ProcessParameters processParameters = this.docProcessor.getProcessParameters();
                    processParameters.setExportProgressInfo(decoyEpi);

                    byte[] processedWorkbook = asposeExcelConver.convert(processParameters);

                    // Set back the real EPI to be updated
                    processParameters.setExportProgressInfo(epi);

                    // The rendered chart image becomes the OLE preview, and the workbook is
                    // reinserted as "Excel.Sheet.12" whatever its source type.
                    byte[] chartImage = asposeExcelConver.convertChartToImage(processedWorkbook);

                    Document document = new Document();
                    DocumentBuilder builder = new DocumentBuilder(document);

                    //Insert the OLE
                    Node node = builder.insertOleObject(new ByteArrayInputStream(processedWorkbook), "Excel.Sheet.12",
                            false, new ByteArrayInputStream(chartImage));

                    // Marked as processed so the new chart child carries that state in its model.
                    ChartModel chartModelProcessed = new ChartModel();
                    chartModelProcessed.setProcessed(true);
                    pnm.addNewChild(new ProcessingNodeModel(Statement.Chart, node, chartModelProcessed, true,
                            null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation()));

                    // The processed child is registered on the document processor for the main
                    // output.
                    this.docProcessor.addNewProcessedChildren(pnm);

                } catch (Exception e) {
                    LOGGER.error("ERROR", e);
                    pnm.addNewChild(pnm.deepClone());
                }
            }
        }

        LOGGER.debug("End Chart processing.");
    }

}
