/*
 * Fills an Aspose Cells workbook template with the data map and returns the result as bytes in the
 * requested output format. The constructors either load the workbook from a file or take one
 * already loaded, and both pass the output format to the component container. convert walks the
 * worksheets in order, running the sheet converter, formula calculation, optional auto-fit and
 * pivot/chart refresh on each. It then fills headers and footers, adds the trial watermark, saves,
 * and appends attachments. On failures other than interrupts it writes the error into the template
 * and returns that workbook instead of throwing.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel;

import com.aspose.cells.AutoFitterOptions;
import com.aspose.cells.CalculationOptions;
import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsFactory;
import com.aspose.cells.Chart;
import com.aspose.cells.Color;
import com.aspose.cells.Column;
import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.PageSetup;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Picture;
import com.aspose.cells.PivotTable;
import com.aspose.cells.Row;
import com.aspose.cells.Shape;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterRuntimeException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeWorksheetConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback.HeaderFooterConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.document.DocumentBuilderBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsposeExcelConverter extends DocumentBuilderBase implements DocumentBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsposeExcelConverter.class);
    private static final int FONT_SIZE = 18;
    /**
     * The workbook is filled in place by convert, so the same object is both the input template
     * and the saved output.
     */
    private Workbook template;
    private Map<String, Object> data;

    private DocumentFormatManager documentFormatManager;

    private InputFormatType inputFormat;
    private OutputFormatType outputFormat;
    /**
     * Overwritten by both constructors, so the initial value never reaches convert.
     */
    private boolean isTrialVersion = true;
    private Map<String, Object> properties;
    /**
     * When true, convert shuts down the container's JavaScript executor after a successful save;
     * set false through setDocSource to keep it running.
     */
    private boolean isDocSource = true;


    /**
     * Loads the template from the file; the stream is closed by try-with-resources once the
     * workbook is built. IOException is logged and rethrown as is, while any other exception from
     * the library is wrapped in XporterRuntimeException.
     */
    public AsposeExcelConverter(final File file,final ComponentContainer componentContainer, final Map<String, Object> data,
                                final DocumentFormatManager documentFormatManager, final InputFormatType inputFormat, final OutputFormatType outputFormat,
                                boolean isTrialVersion, Map<String,Object> properties) throws IOException{
        super(componentContainer);
        try (final InputStream inputStream = new FileInputStream(file)) {
            template = new com.aspose.cells.Workbook(inputStream);
        } catch (final IOException e) {
            LOGGER.error("Error opening XLSX template file", e);
           throw e;
        } catch (final Exception e) {
            LOGGER.error("Error opening XLSX template file", e);
            throw new XporterRuntimeException("Error opening XLSX template file", e);
        }
        this.data = data;
        this.documentFormatManager = documentFormatManager;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.isTrialVersion = isTrialVersion;
        this.properties = properties;

        componentContainer.setOutputFormat(outputFormat);

    }

    /**
     * Uses the given workbook directly without copying it here, so convert changes the caller's
     * instance.
     */
    public AsposeExcelConverter(final Workbook template,final ComponentContainer componentContainer, final Map<String, Object> data,
                                final DocumentFormatManager documentFormatManager, final InputFormatType inputFormat, final OutputFormatType outputFormat, boolean isTrialVersion, Map<String,Object> properties) {
        super(componentContainer);
        this.template = template;
        this.data = data;
        this.documentFormatManager = documentFormatManager;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.isTrialVersion = isTrialVersion;
        this.properties = properties;

        componentContainer.setOutputFormat(outputFormat);

    }

    /**
     * Auto-fits the sheet, but leaves untouched every row and column that holds a picture's linked
     * cell or range. With no such links the whole sheet is fitted at once; otherwise each
     * remaining column and row is fitted on its own. Every failure is logged and swallowed, so a
     * fitting error never stops the export.
     */
    public static void autoFitRows(final Worksheet currWorksheet){
        try{
            // A Supplier is used because a Stream can be consumed only once, and the pictures are
            // read twice, for rows and for columns.
            final Supplier<Stream<Picture>> pics = () -> StreamSupport.stream(currWorksheet.getPictures().spliterator(), false).filter(Objects::nonNull);
            final Set<Integer> rowsImage = getRows(pics.get().map(Shape::getLinkedCell));
            final Set<Integer> colsImage = getColumns(pics.get().map(Shape::getLinkedCell));

            final AutoFitterOptions options = new AutoFitterOptions();
            options.setAutoFitMergedCellsType(3);
            options.setAutoFitWrappedTextType(0);
            options.setIgnoreHidden(true);
            if(rowsImage.isEmpty() && colsImage.isEmpty()){
                currWorksheet.autoFitRows(options);
                currWorksheet.autoFitColumns(options);
            }else {
                // Skip rows and columns holding linked pictures
                final Stream<Column> columns = StreamSupport.stream(currWorksheet.getCells().getColumns().spliterator(), false);
                final Stream<Row> rows = StreamSupport.stream(currWorksheet.getCells().getRows().spliterator(), false);
                columns.map(Column::getIndex).filter(col -> !colsImage.contains(col)).forEach(col -> {
                    try {
                        currWorksheet.autoFitColumn(col);
                    } catch (Exception e) {
                        LOGGER.error("Error trying to AutoFit column {}", col, e);
                    }
                });
                rows.map(Row::getIndex).filter(row -> !rowsImage.contains(row)).forEach(row -> {
                    try {
                        // Each row is fitted across the sheet's full used column span, from the
                        // minimum to the maximum column.
                        currWorksheet.autoFitRow(row, currWorksheet.getCells().getMinColumn(), currWorksheet.getCells().getMaxColumn(), options);
                    } catch (Exception e) {
                        LOGGER.error("Error trying AutoFit row {}", row, e);
                    }
                });
            }
        } catch (Exception ex){
            LOGGER.error("Error AutoFitting Rows.", ex);
        }
    }

    /**
     * Turns cell references into zero-based row indexes. A single reference such as "B3" gives 2;
     * an absolute range such as "$A$2:$C$4" gives 1, 2 and 3. Any other form, such as lowercase
     * letters, relative ranges or sheet-qualified names, gives nothing, and duplicates collapse in
     * the set.
     */
    protected static Set<Integer> getRows(Stream<String> cells){
        return cells.flatMap((cellName) ->{
            // Both patterns must match the whole string, since matches() is used rather than
            // find().
            final Matcher imgMatcher = Pattern.compile("([A-Z]+)(\\d+)").matcher(cellName);
            final Matcher mergedMatcher = Pattern.compile("\\$([A-Z]+)\\$(\\d+):\\$([A-Z]+)\\$(\\d+)").matcher(cellName);
            if(imgMatcher.matches()){
                return Stream.of(Integer.parseInt(imgMatcher.group(2))-1);
            }else if(mergedMatcher.matches()){
                final int start = Integer.parseInt(mergedMatcher.group(2))-1;
                final int end = Integer.parseInt(mergedMatcher.group(4))-1;
                return IntStream.rangeClosed(start, end).boxed();
            }
            return Stream.empty();
        }).collect(Collectors.toSet());
    }

    /**
     * Turns cell references into zero-based column indexes by summing the base-26 letter values
     * and subtracting one. For "AB", B gives 2*1 and A gives 1*26, so the sum is 28 and the index
     * is 27. The range "$A$1:$C$5" gives columns 0 through 2.
     */
    protected static Set<Integer> getColumns(Stream<String> cells){
        return cells.flatMap((cellName) ->{
            final Matcher imgMatcher = Pattern.compile("([A-Z]+)(\\d+)").matcher(cellName);
            final Matcher mergedMatcher = Pattern.compile("\\$([A-Z]+)\\$(\\d+):\\$([A-Z]+)\\$(\\d+)").matcher(cellName);
            if(imgMatcher.matches()){
                final String col = imgMatcher.group(1);
                return Stream.of(IntStream.range(0,col.length()).map(i -> colToVal(col, i)).sum() - 1);
            }else if(mergedMatcher.matches()){
                final String start = mergedMatcher.group(1);
                final String end = mergedMatcher.group(3);
                return IntStream.rangeClosed(IntStream.range(0,start.length()).map(i -> colToVal(start, i)).sum() - 1, IntStream.range(0,end.length()).map(i -> colToVal(end, i)).sum() - 1).boxed();
            }
            return Stream.empty();
        }).collect(Collectors.toSet());
    }

    /**
     * Gives the value of the letter at position index, counted from the right, where 'A' minus 64
     * is 1, times 26 to that power. Math.pow works in double, so the result is rounded, and
     * toIntExact throws ArithmeticException if it exceeds int.
     */
    private static Integer colToVal(final String col, final int index){
        return Math.toIntExact(Math.round((col.charAt(col.length() - 1 - index) - 64) * Math.pow(26, index)));
    }

    @Override
    public byte[] convert(final ProcessParameters processParam) throws UnknownFormatException, XporterInterruptException {
        try {
            final AsposeWorksheetConverter asposeWorkSheetBuilder = new AsposeWorksheetConverter(data, getComponentContainer());
            LOGGER.info("Starting process each worksheet...");
            LOGGER.info("Excel export document started...");

            // Resolve built-in document properties before processing the worksheets
            AsposeExcelUtils.resolveProperties(template, data, getComponentContainer());

            final ExportProgressInfo epi = processParam.getExportProgressInfo();
            // Progress is counted in worksheets: the total is the sheet count, and the current
            // index advances once per sheet.
            epi.setTotalIssues(template.getWorksheets().getCount());
            int index = 0;
            for (final Worksheet worksheet : template.getWorksheets()) {
                epi.setCurrentIssue(index++);
                // Called once before each sheet is processed; an XporterInterruptException raised
                // during conversion is rethrown unchanged by the catch below, not turned into an
                // error workbook.
                getComponentContainer().getExportProgressManager().isStillRunning(epi.getProcessId());
                asposeWorkSheetBuilder.process(worksheet, processParam, outputFormat);
                // Formulas are calculated right after the sheet is filled, so the auto-fit below
                // measures computed values.
                worksheet.calculateFormula(new CalculationOptions(), true);

                // Auto-fit is on unless either property is present with a value other than "true"
                // (case-insensitive). A missing key counts as enabled, while "false" or even "yes"
                // on either key skips it.
                if ((null==getComponentContainer().getProperties().get("document.autofit") || Boolean.parseBoolean(String.valueOf(getComponentContainer().getProperties().get("document.autofit")))) && (null==getComponentContainer().getProperties().get("xporter.document.autofit") || Boolean.parseBoolean(String.valueOf(getComponentContainer().getProperties().get("xporter.document.autofit")))))
                    autoFitRows(worksheet);

                // refreshData failures propagate to the outer catch, but calculateData failures
                // are only logged.
                worksheet.getPivotTables().forEach(pivotTable -> {
                    ((PivotTable)pivotTable).refreshData();
                    try{
                        ((PivotTable)pivotTable).calculateData();
                    }catch (Exception e){
                        LOGGER.error("Xporter was unable to calculated data based on pivot tables", e);
                    }
                });
                // Charts are refreshed after the pivot tables so they pick up the newly calculated
                // pivot data.
                worksheet.getCharts().forEach(chart -> ((Chart)chart).refreshPivotData());
            }

            //Process document header/footer
            HeaderFooterConverter headerFooterConverter = new HeaderFooterConverter(template,
                    data,
                    getComponentContainer(),
                    processParam,
                    data);

            // Runs after the worksheet loop, so headers and footers see the fully processed
            // sheets.
            headerFooterConverter.process();
            LOGGER.info("Worksheet processing done.");

            LOGGER.debug("Verifying if it's a trial version to write the water mark");
            if (isTrialVersion) {
                LOGGER.debug("Writing water mark");
                writeWaterMark(template, outputFormat, processParam);
            }

            setStatusSaving(processParam);

            // Recalculates the whole workbook after the watermark and header/footer changes and
            // before any save.
            template.calculateFormula();

            if(processParam.getXporterExecutionContext().isAutomation()){
                // In automation runs an extra copy is written to the temporary folder, named after
                // the process id with the input format's extension.
                final String sbBaseDoc = getComponentContainer().getResourceManager().getApplicationTemporaryFolder() + epi.getProcessId() +'.'+ inputFormat.getExtension();
                template.save(sbBaseDoc);
            }

            LOGGER.info("Saving document to byte array...");
            final ByteArrayOutputStream cache = new ByteArrayOutputStream();
            // PDF_A needs explicit PdfSaveOptions with a compliance setting; every other format
            // takes its save format from the format manager.
            if(outputFormat== OutputFormatType.PDF_A){
                final PdfSaveOptions pdfSaveOptions = new PdfSaveOptions();
                pdfSaveOptions.setCompliance(2);
                template.save(cache, pdfSaveOptions);
            }else{
                template.save(cache, documentFormatManager.getSaveFormat(inputFormat,outputFormat));
            }

            // Attachments
            if (processParam.isToIncludeAttachments()) {
                // Attachments are added to the already saved bytes, so they come after the
                // workbook content in the cache.
                super.includeAttachments(cache, getComponentContainer(), data, 0, outputFormat);
            }

            LOGGER.info("Document as array. Returning value...");

            finishProcess(processParam);

            if(isDocSource)
                getComponentContainer().getJavaScriptExecutorService().shutdownExecuterService();

            return  cache.toByteArray();
        } catch (final XporterInterruptException e) {
            LOGGER.error("An error has occurred while Xporter was generating the XLSX report.", e);
            throw e;
        } catch (final Exception e) {
            LOGGER.error("An error has occurred while Xporter was generating the XLSX report.", e);
            try {
                writeError(e, template);

                final ByteArrayOutputStream cache = new ByteArrayOutputStream();
                template.save(cache, documentFormatManager.getSaveFormat(inputFormat,outputFormat));
                LOGGER.info("Document as array. Returning value...");
                return cache.toByteArray();
            } catch (final UnknownFormatException ufe) {
                throw ufe;
            } catch (final Exception ex) {
                throw new XporterRuntimeException(ex);
            }
        } finally {
            LOGGER.info("Excel export document finished.");
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setDocSource(boolean docSource) {
        isDocSource = docSource;
    }

    /**
     * Loads the given bytes as a workbook and renders the first chart of the first sheet that has
     * one. It returns null when no sheet has a chart or when anything fails; the error is logged.
     */
    public byte[] convertChartToImage(byte[] result){
        try{

            final ByteArrayInputStream inStream = new ByteArrayInputStream(result);
            final Workbook workbook = new Workbook(inStream);

            // Renders only the first chart found
            for(final Object worksheet : workbook.getWorksheets()){
                for(final Object chart : ((Worksheet)worksheet).getCharts()){

                    ImageOrPrintOptions imgOpts = new ImageOrPrintOptions();
                    imgOpts.setImageType(6);

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    ((Chart)chart).toImage( outStream,imgOpts);
                    return outStream.toByteArray();
                }

            }
        }  catch (Exception ex){
            LOGGER.error("ERROR", ex);
        }

        return null;
    }

    @Override
    protected void writeWaterMark(final Object book, final OutputFormatType output, final ProcessParameters processParameters) throws IOException {
        final Workbook workbook = (Workbook)book;
        final WorksheetCollection collection = workbook.getWorksheets();
        if(output == OutputFormatType.CSV){
            Worksheet worksheet = workbook.getWorksheets().get(0);
            // The text lands two rows past the display range's row count. For a range of 10 rows
            // starting at the first row, it goes to row index 12, leaving rows 10 and 11 blank.
            int lastRow = worksheet.getCells().getMaxDisplayRange().getRowCount();
            worksheet.getCells().get(lastRow+2, 0).putValue(processParameters.getAppSource().getWatermarkText());
        } else {

            for (int i = 0; i < collection.getCount(); i++) {
                Worksheet sheet = workbook.getWorksheets().get(i);

                int lastRow = sheet.getCells().getMaxDisplayRange().getRowCount();
                sheet.getCells().get(lastRow+2, 0).putValue(processParameters.getAppSource().getWatermarkText());

            }

            {
                // The image is read from the classpath through the base class's loader before the
                // new sheet is added.
                byte[] picData = IOUtils.toByteArray(DocumentBuilderBase.class.getClassLoader().getResourceAsStream(processParameters
                        .getAppSource().getImageName()));


                // The added sheet becomes the last one in the collection, after all template
                // sheets.
                final int sheetIndex = collection.add();

                Worksheet sheet = workbook.getWorksheets().get(sheetIndex);
                sheet.setName("Xporter Evaluation Warning");
                Cells cells = sheet.getCells();
                Cell a1 = cells.get("A1");
                a1.setValue(processParameters.getAppSource().getWatermarkText());

                CellsFactory cellsFactory = new CellsFactory();
                final Style style = cellsFactory.createStyle();
                style.getFont().setSize(AsposeExcelConverter.FONT_SIZE);
                style.getFont().setName("Arial");
                style.getFont().setColor(Color.getRed());
                a1.setStyle(style);
                final PageSetup pageSetup = sheet.getPageSetup();

                    // "&G" is the header code that places the header picture set on the next line.
                    pageSetup.setHeader(1, "&G");
                    pageSetup.setHeaderPicture(1, picData);
                    final Picture pic = pageSetup.getPicture(true, 1);
                    final StringBuilder sb = new StringBuilder();
                    pic.setLockAspectRatio(true);
                    pic.setHeight(453);
                    pic.setWidth(389);
                    // The footer string starts with the font-size code, so a text of "Trial" gives
                    // "&18Trial".
                    sb.append('&').append(AsposeExcelConverter.FONT_SIZE).append(processParameters.getAppSource().getWatermarkText());
                    pageSetup.setFooter(1, sb.toString());

                sheet.setViewType(2);
            }
        }
    }
}
