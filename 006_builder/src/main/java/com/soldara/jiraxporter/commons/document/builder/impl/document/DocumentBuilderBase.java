/*
 * Post-processes finished exports: it embeds attachments into a PDF held in a byte buffer, writes
 * an exception report into a spreadsheet or word-processing document, and reports the saving and
 * finished states to the export progress manager. Subclasses supply the watermark step and share
 * the component container given at construction, which the progress methods use to reach the
 * manager. includeAttachments replaces the buffer's contents in place, so callers keep using the
 * same stream object afterwards and read the new bytes from it.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.document;

import com.aspose.cells.Cells;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.aspose.pdf.Document;
import com.aspose.pdf.FileSpecification;
import com.aspose.words.DocumentBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfoDecoy;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DocumentBuilderBase {

    /**
     * Font size applied to cell A1 of the error sheet that writeError adds to a workbook.
     */
    private static final int FONT_SIZE_SMALL = 14;
    private static Logger logger = LoggerFactory.getLogger(DocumentBuilderBase.class);

    /**
     * Set once by the constructor; the progress methods reach the export progress manager through
     * it, while includeAttachments uses the container passed to it as an argument instead.
     */
    private ComponentContainer componentContainer;

    public DocumentBuilderBase(ComponentContainer componentContainer) {
        this.componentContainer = componentContainer;
    }

    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    /**
     * The cache must hold a PDF, because it is opened as a PDF document. When the field
     * "AttachmentsResources" is absent, fails to parse or lists no attachments, the cache is left
     * untouched. The saveFormat argument is not read here.
     */
    protected void includeAttachments(ByteArrayOutputStream cache,
                                      ComponentContainer componentContainer,
                                      Map<String, Object> fields, int saveFormat, OutputFormatType outputFormat) {
        try {

            // Any date values in the attachment JSON are read with this long-form pattern.
            final Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();

            List<AttachmentDto> attachmentsDto = new ArrayList<AttachmentDto>(0);
            if (fields.get("AttachmentsResources") != null) {
                try {
                    // The field value is turned into text with toString and parsed as a JSON array
                    // of attachments; on a parse error the empty list stays in place and the
                    // export goes on without attachments.
                    attachmentsDto = gson.fromJson(fields.get("AttachmentsResources").toString(), new TypeToken<ArrayList<AttachmentDto>>() {
                    }.getType());
                } catch (Exception e) {
                    logger.warn("An exception has occurred while attachements were being loaded from IssueMapping.", e);
                }
            }

            if (!attachmentsDto.isEmpty()) {
                Document doc = new Document(new ByteArrayInputStream(cache.toByteArray()));
                // Each attachment is handled on its own, so one that fails is logged and skipped
                // while the rest are still embedded.
                attachmentsDto.forEach(attachDto -> {
                    try {
                        FileSpecification fileSpecification = new FileSpecification();
                        InputStream is = null;
                        // A non-empty file path wins over the URL; only when the path is null or
                        // empty is the URL loaded through the resource manager, and with neither
                        // set the stream stays null.
                        if (attachDto.getFilePath() != null && !attachDto.getFilePath().isEmpty()) {
                            is = new FileInputStream(attachDto.getFilePath());
                        } else if (attachDto.getUrl() != null && !attachDto.getUrl().isEmpty()) {
                            is = new ByteArrayInputStream(componentContainer.getResourceManager().loadResource(attachDto.getUrl()));
                        }
                        fileSpecification.setIncludeContents(true);
                        fileSpecification.setContents(is);
                        fileSpecification.setDescription(attachDto.getDescription());
                        fileSpecification.setName(attachDto.getName());
                        doc.getEmbeddedFiles().add(fileSpecification);
                    } catch (Exception e1) {
                        logger.error("Error processing attachment", e1);
                    }
                });

                // Conversion runs after embedding, so the attachments are already part of the
                // document that is converted.
                if (outputFormat == OutputFormatType.PDF_A) {
                    // Convert to PDF/A, writing the conversion log into the temporary folder
                    StringBuilder sbBaseDoc = new StringBuilder();
                    // The file name is appended directly to the folder path, so the log lands
                    // inside that folder only when the path ends with a separator.
                    sbBaseDoc.append(componentContainer.getResourceManager().getApplicationTemporaryFolder()).append("log.xml");
                    doc.convert(sbBaseDoc.toString(), 3, 0);
                }

                // The document is saved to a fresh buffer first and only then copied over the
                // cache, so an error while saving leaves the original bytes in the cache.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                doc.save(out);
                doc.close();
                cache.reset();
                out.writeTo(cache);
            }
        } catch (Exception e) {
            // Any failure here is only logged and never rethrown; the caller still reads the
            // cache, which holds the unmodified export unless the copy back had already begun.
            logger.error("An arror has acorrured while Xporter was adding attachments to the final report: {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes the error message into the Xporter template so that the user is provided with some details on what caused
     * a particular exception.
     *
     * @param e   Exception catched
     * @param obj Xporter template file
     */
    protected void writeError(Exception e, Object obj) {
        logger.debug("Start writing the error message.");
        // For a workbook a new sheet is appended and the whole message, including the exception's
        // string form and its full stack trace, goes into the single cell A1 with the small Arial
        // style.
        if (obj instanceof Workbook) {
            Workbook wb = (Workbook) obj;
            WorksheetCollection worksheets = wb.getWorksheets();
            int sheetIndex = worksheets.add();
            Worksheet worksheet = worksheets.get(sheetIndex);
            worksheet.setName("Xporter Error Report");
            Cells cells = worksheet.getCells();
            Style style = new Style();

            style.getFont().setSize(FONT_SIZE_SMALL);
            style.getFont().setName("Arial");

            cells.get("A1").setStyle(style);
            StringBuilder sb = new StringBuilder();
            sb.append("We are sorry, an unexpected error has occured in the export of your issue.\n");
            sb.append("Please provide the information below to our support.\n");
            sb.append("\nGeneral Exception: ");
            sb.append(e);
            sb.append('\n');
            sb.append(ExceptionUtils.getStackTrace(e));
            cells.get("A1").setValue(sb.toString());
            logger.debug("Start writing the error message...Done");
        } else if (obj instanceof com.aspose.words.Document) {
            // For a word-processing document the same text is written as separate paragraphs; a
            // failure while writing is logged and not rethrown.
            com.aspose.words.Document doc = (com.aspose.words.Document) obj;
            try {
                DocumentBuilder b = new DocumentBuilder(doc);
                b.writeln("We are sorry, an unexpected error has occured in the export of your issue.");
                b.writeln("Please provide the information below to our support.");
                b.writeln();
                b.writeln("General Exception: " + e);
                b.writeln(ExceptionUtils.getStackTrace(e));
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        } else {
            // Any other object type receives no message; the failure is only logged.
            logger.error("Error writing the error message");
        }
    }

    /**
     * Implemented by each concrete builder; doc is the library-specific document object, and the
     * output format and process parameters are passed along with it.
     */
    protected abstract void writeWaterMark(final Object doc, OutputFormatType outputFormat,
                                           ProcessParameters processParameters) throws IOException;

    /**
     * Progress tracked through an ExportProgressInfoDecoy is skipped, so no update reaches the
     * manager for it; otherwise the status moves to SAVING.
     */
    protected void setStatusSaving(ProcessParameters processParameters) throws ProcessException {
        ExportProgressInfo epi = processParameters.getExportProgressInfo();
        if (!(epi instanceof ExportProgressInfoDecoy)) {
            componentContainer.getExportProgressManager().updateStatus(
                    epi, ExportProgressStatus.SAVING);
        }
    }

    /**
     * Marks the export as FINISHED at 100 percent, again skipping decoy progress objects; a
     * ProcessException from the manager propagates to the caller.
     */
    protected void finishProcess(ProcessParameters processParameters) throws ProcessException {
        ExportProgressInfo epi = processParameters.getExportProgressInfo();
        if (!(epi instanceof ExportProgressInfoDecoy)) {
            componentContainer.getExportProgressManager().updateProgress(
                    epi,
                    100 /*progressPercentage*/,
                    ExportProgressStatus.FINISHED);
        }
    }
}
