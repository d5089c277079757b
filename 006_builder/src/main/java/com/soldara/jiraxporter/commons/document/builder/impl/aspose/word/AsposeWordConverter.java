package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word;

import com.aspose.words.Document;
import com.aspose.words.FieldHyperlink;
import com.aspose.words.HeaderFooter;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.HtmlSaveOptions;
import com.aspose.words.Paragraph;
import com.aspose.words.PdfSaveOptions;
import com.aspose.words.SaveFormat;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.ShapeType;
import com.aspose.words.SvgSaveOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterRuntimeException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.WordIterationHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.StaticProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.XporterProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.document.DocumentBuilderBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to convert Word document to another format.
 */
public class AsposeWordConverter extends DocumentBuilderBase
    implements DocumentBuilder {

  private static final int NUMBER_3 = 3;
  private static final Logger LOGGER = LoggerFactory.getLogger(AsposeWordConverter.class);
  private static final String XPORTER_UPDATE_PROCESS = "XporterUpdateProcess-";
  private static final long TIME_TO_UPDATE_INTERVAL = 1800000L;

  /**
   * Variable to contain the current template.
   */
  private Document template;

  private Map<String, Object> data;
  private DocumentFormatManager documentFormatManager;
  private InputFormatType inputFormat;
  private OutputFormatType outputFormat;
  private boolean isTrialVersion = false;
  private Map<String, Object> properties;

  /**
   * Default constructor.
   *
   * @param file file to convert
   * @param data document data
   * @param inputFormat format of document to convert
   * @param outputFormat the format to convert to
   * @param isTrialVersion if the docs to be created has a watermark
   * @throws IOException exception
   */
  public AsposeWordConverter(File file, ComponentContainer componentContainer,
      Map<String, Object> data, DocumentFormatManager documentFormatManager,
      InputFormatType inputFormat, OutputFormatType outputFormat, boolean isTrialVersion,
      Map<String, Object> properties)
      throws IOException {
    super(componentContainer);
    // An IOException while reading the template is rethrown unchanged; any other load failure is
    // wrapped in XporterRuntimeException.
    try (InputStream inputStream = new FileInputStream(file)) {
      this.template = new Document(inputStream);
    } catch (IOException e) {
      LOGGER.error("Error opening DOCX template file", e);
      throw e;
    } catch (Exception e) {
      LOGGER.error("Error opening DOCX template file", e);
      throw new XporterRuntimeException("Error opening DOCX template file", e);
    }
    this.data = data;
    this.documentFormatManager = documentFormatManager;
    this.inputFormat = inputFormat;
    this.outputFormat = outputFormat;
    this.isTrialVersion = isTrialVersion;
    this.properties = properties;
  }

  /**
   * Documents builder constructor.
   *
   * @param document document to convert
   * @param data document data
   * @param inputFormat the format of document
   * @param outputFormat the format to convert to
   */
  public AsposeWordConverter(Document document, ComponentContainer componentContainer,
      Map<String, Object> data, DocumentFormatManager documentFormatManager,
      InputFormatType inputFormat, OutputFormatType outputFormat, boolean isTrialVersion,
      Map<String, Object> properties) {
    super(componentContainer);
    this.template = document;
    this.data = data;
    this.documentFormatManager = documentFormatManager;
    this.inputFormat = inputFormat;
    this.outputFormat = outputFormat;
    this.isTrialVersion = isTrialVersion;
    this.properties = properties;
  }

  /**
   * Insert a watermark into the document.
   *
   * @param watermarkPara watermark.
   * @param sect the section.
   * @param headerType type of the header, i.e. first,even,odd.
   */
  private static void insertWatermarkIntoHeader(Paragraph watermarkPara, Section sect,
      int headerType) {
    // Only a missing header of this type receives the watermark; a header that already exists is
    // left untouched. Adding the header and its clone is logged on failure rather than rethrown.
    HeaderFooter header = sect.getHeadersFooters()
        .getByHeaderFooterType(headerType);
    if (header == null) {
      // There is no header of the specified type in the current section, create it.
      header = new HeaderFooter(sect.getDocument(), headerType);
      try {
        sect.getHeadersFooters().add(header);
        header.appendChild(watermarkPara.deepClone(true));
      } catch (Exception e) {
        LOGGER.error("Error inserting header watermark", e);
      }
    }
  }

  /**
   * Process the contents of the given input text using Xporter (Docx) engine. The result return is
   * the processed text applied.
   *
   * @param text the text to be processed
   * @param data the data structure containing the hierarchy of objects contents
   * @param componentContainer
   * @param processParamenters
   * @return a String processed
   * @throws XporterRuntimeException
   */
  public static synchronized String processText(String text, Map<String, Object> data,
      ComponentContainer componentContainer, ProcessParameters processParamenters)
      throws XporterRuntimeException, XporterInterruptException {
    // Static and synchronized, so only one text at a time goes through the shared processing. The
    // text is written into an empty document and run through XporterProcessor.
    try {
      Document tempDoc = new Document();
      com.aspose.words.DocumentBuilder tempBuilder =
          new com.aspose.words.DocumentBuilder(tempDoc);
      tempBuilder.write(text);
      DataProcessingModel dataProcessing = new DataProcessingModel();
      XporterProcessor xporter =
          new XporterProcessor(data, WordIterationHelper.iterationDefinition(),
              componentContainer);
      Document resultDoc = xporter.process(tempDoc, processParamenters, dataProcessing);

      // Strips form feeds; getText appends a section/page break character at the end of the
      // document.
      return resultDoc.getText().replaceAll("\f", "");
    } catch (XporterInterruptException xie) {
      throw xie;
    } catch (Exception ex) {
      throw new XporterRuntimeException(ex);
    }
  }

  /**
   * Process the contents of the given input text using Xporter (Docx) engine. The result return is
   * the processed html text applied.
   *
   * @param text the rich text to be processed
   * @param data the data structure containing the hierarchy of objects contents
   * @param fields fields used
   * @param componentContainer
   * @param processParamenters
   * @return a String processed
   * @throws XporterRuntimeException
   */
  public static synchronized String processHtml(String text, Map<String, Object> data,
      Map<String, Object> fields, ComponentContainer componentContainer,
      ProcessParameters processParamenters)
      throws XporterRuntimeException, IOException, XporterInterruptException {
    // The document is saved as HTML to a random UUID-named file in the application temporary
    // folder, read back as UTF-8, and the file is then deleted.
    try {
      String jiraTmpPath =
          componentContainer.getResourceManager().getApplicationTemporaryFolder();
      String tmpDocFileName = UUID.randomUUID().toString();
      Document tempDoc = new Document();
      com.aspose.words.DocumentBuilder tempBuilder =
          new com.aspose.words.DocumentBuilder(tempDoc);
      tempBuilder.write(text);
      DataProcessingModel dataProcessing =
          new DataProcessingModel(data, fields, null, componentContainer);
      tempDoc.setResourceLoadingCallback(new XporterLoadResourceHandler(componentContainer));
      StaticProcessor xporter = new StaticProcessor(dataProcessing);
      Document resultDoc = xporter.process(tempDoc, processParamenters,
          processParamenters.getExportProgressInfo());
      HtmlSaveOptions options = new HtmlSaveOptions(SaveFormat.HTML);
      String path = jiraTmpPath + tmpDocFileName.concat(".html");
      resultDoc.setWarningCallback( warningInfo -> LOGGER.warn("Warning type: {},Description: {}",
          warningInfo.getWarningType(), warningInfo.getDescription()));
      resultDoc.save(path);
      // This callback is attached to options after the save and options is never passed to save,
      // so it does not affect the file read below.
      options.setImageSavingCallback(imageArgs -> {
        File fileDir = new File(jiraTmpPath.concat("resources\\"));
        if (!fileDir.exists() && !fileDir.mkdir()) {
          LOGGER.debug("Xporter is unable to create the resource folder");
        }
        File file = new File(jiraTmpPath.concat("resources\\") +  imageArgs.getImageFileName());
        File filesource = new File(jiraTmpPath + imageArgs.getImageFileName());
        try {
          FileUtils.copyFile(filesource, file);
        } catch (IOException e1) {
          LOGGER.error("Error while copying the file", e1);
        }
        if (!filesource.delete()) {
          LOGGER.error("The file wasn't successfully deleted.");
        }
      });

      File currentFile = new File(path);
      String htmlString = FileUtils.readFileToString(currentFile, StandardCharsets.UTF_8);
      if(!currentFile.delete()) {
        LOGGER.error("Unable to delete temporary file: {}", currentFile);
      }

      return htmlString;
    } catch (XporterInterruptException | IOException xie) {
      throw xie;
    } catch (Exception ex) {
      throw new XporterRuntimeException(ex);
    }
  }


  /**
   * @param processParameters
   * @throws XporterRuntimeException
   * @throws UnknownFormatException
   * @throws XporterInterruptException
   */
  @Override
  public byte[] convert(ProcessParameters processParameters)
      throws XporterRuntimeException, UnknownFormatException, XporterInterruptException {
    LOGGER.info("Word export document started...");
    Thread thread = null;
    try {
      DataProcessingModel dataProcessing = new DataProcessingModel();
      XporterProcessor xporter = new XporterProcessor(data,
          WordIterationHelper.iterationDefinition(),
          getComponentContainer());
      HashMap<String, String> exportInfo = new HashMap<>();
      exportInfo.put("inputFormat", inputFormat.getName());
      exportInfo.put("outputFormat", outputFormat.getOutputFormatName());
      dataProcessing.setExportInfo(exportInfo);
      template.setResourceLoadingCallback(new XporterLoadResourceHandler(
          this.getComponentContainer()));
      // ok here process the properties from the template
      AsposeWordUtils.resolveProperties(template, data, dataProcessing);
      Document doc = xporter.process(template, processParameters, dataProcessing);
      setStatusSaving(processParameters);

      // Keeper thread: while the export saves and updates fields, it reports every
      // TIME_TO_UPDATE_INTERVAL (1800000 ms, 30 minutes) that the process is still running. A
      // cancellation reported by the progress manager ends the loop. It is interrupted after a
      // successful save and, on the error paths, in the finally block.
      thread = new Thread(XPORTER_UPDATE_PROCESS + processParameters
          .getExportProgressInfo().getProcessId()) {
        @Override
        public void run() {
          try {
            // isAlive on the running thread is always true here, so only an interrupt or an
            // XporterInterruptException ends the loop.
            while (this.isAlive()) {
              AsposeWordConverter.super
                  .getComponentContainer()
                  .getExportProgressManager()
                  .isStillRunning(processParameters.getExportProgressInfo().getProcessId());
              LOGGER.debug("Thread {} updated at {}", this.getName(), System.currentTimeMillis());
              Thread.sleep(TIME_TO_UPDATE_INTERVAL);
            }
          } catch (InterruptedException | XporterInterruptException e) {
            LOGGER.debug(e.getMessage());
            this.interrupt();
          }
        }
      };
      thread.start();

      // Point hyperlink fields at the bookmarks matching their text.
      processFieldLinks(doc);

      // Runs after processFieldLinks so that fields are refreshed against the renamed bookmarks
      // and their new sub-addresses.
      doc.updateFields();
      if (isTrialVersion) {
        LOGGER.debug("Writing water mark");
        writeWaterMark(doc, outputFormat, processParameters);
      }
      ByteArrayOutputStream cache = new ByteArrayOutputStream();
      // If this is an Automation instance we are saving the BaseDoc to a temporary file.
      if (processParameters.getXporterExecutionContext().isAutomation()) {
        StringBuilder sbBaseDoc = new StringBuilder();
        sbBaseDoc
            .append(getComponentContainer().getResourceManager().getApplicationTemporaryFolder())
            .append(processParameters.getExportProgressInfo().getProcessId())
            .append('.')
            .append(inputFormat.getExtension());
        doc.save(sbBaseDoc.toString());
      }
      int saveFormat = documentFormatManager.getSaveFormat(inputFormat, outputFormat);
      // Layout is recalculated before saving so page-based output reflects the updated fields and
      // the watermark.
      doc.updatePageLayout();
      if (SaveFormat.SVG == saveFormat) {
        SvgSaveOptions svgSaveoptions = new SvgSaveOptions();
        svgSaveoptions.setExportEmbeddedImages(true);
        doc.save(cache, svgSaveoptions);
      } else if (outputFormat == OutputFormatType.PDF_A) {
        PdfSaveOptions pdfSaveOptions = new PdfSaveOptions();
        // Compliance value 2 is passed for PDF/A output.
        pdfSaveOptions.setCompliance(2);
        doc.save(cache, pdfSaveOptions);
      } else {
        doc.save(cache, saveFormat);
      }

      if (processParameters.isToIncludeAttachments()) {
        includeAttachments(cache, dataProcessing.getComponentContainer(),
            dataProcessing.getFields(), saveFormat, outputFormat);
      }

      getComponentContainer().getJavaScriptExecutorService().shutdownExecuterService();
      finishProcess(processParameters);
      thread.interrupt();
      return cache.toByteArray();
    } catch (XporterInterruptException ex) {
      // On cancellation, the per-process temporary folder (temporary folder plus process id) is
      // removed before the exception is rethrown.
      LOGGER.info("Export canceled - processId: {}",processParameters.getExportProgressInfo().getProcessId());
      processParameters.stopProcess();
      try {
        FileUtils.deleteDirectory(new File(getComponentContainer()
                .getResourceManager().getApplicationTemporaryFolder()
            + processParameters.getExportProgressInfo().getProcessId()));
      } catch (IOException e) {
        LOGGER.error("Unable to clean temporary folder", e);
      }
      throw ex;
    } catch (Exception e) {
      // Any other failure returns the unprocessed template, with the error written into it by
      // writeError, in the requested format instead of failing the export.
      try {
        LOGGER.error("An error has occurred while Xporter was generating the Word report.", e);
        super.writeError(e, template);
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        template.save(cache, documentFormatManager.getSaveFormat(inputFormat, outputFormat));
        LOGGER.info("Document as array. Returning value...");
        return cache.toByteArray();
      } catch (UnknownFormatException ufe) {
        throw ufe;
      } catch (Exception ex) {
        throw new XporterRuntimeException(ex);
      }
    } finally {
      if (thread != null) {
        thread.interrupt();
      }
      LOGGER.info("Word export document finished.");
    }
  }

  @Override
  public Map<String, Object> getProperties() {
    return this.properties;
  }

  // Renames bookmarks whose paragraph text matches a hyperlink result and links the hyperlink to them.
  private void processFieldLinks(Document doc) {
    doc.getRange().getFields()
        .forEach( field -> {
          // Field type 88 is tested and the field is then cast to FieldHyperlink.
          if (field.getType() == 88) {
            FieldHyperlink hyperlink = (FieldHyperlink) field;
            doc.getRange().getBookmarks().forEach(bk ->{
              // Every bookmark whose paragraph text equals the hyperlink's displayed result is
              // renamed to "_" plus that text with spaces turned into underscores, and the link is
              // pointed at it. With several matches, the last one wins. A bookmark matched by a
              // second hyperlink gets a second "_" prefix.
              if(bk.getBookmarkStart().getParentNode().getText().trim().equals(hyperlink.getResult())){
                try {
                  String bkName = bk.getBookmarkStart().getParentNode()
                      .getText().trim().replace(' ','_');
                  bk.setName("_"+bkName);
                  hyperlink.setSubAddress(bk.getName());
                }catch (Exception e){
                  throw new XporterRuntimeException(
                      "An error has occurred while Xporter is trying update the bookmark name" , e);
                }
              }
            });
          }
        });
  }


  /**
   * Includes Jira issue attachments in generated document.
   *
   * @param cache contains generated document.
   * @param componentContainer needs to access tmp directory info.
   * @param fields contains the list of Jira attachments.
   * @param saveFormat file type.
   */
  @Override
  protected void includeAttachments(ByteArrayOutputStream cache,
      ComponentContainer componentContainer, Map<String, Object> fields, int saveFormat,
      OutputFormatType outputFormat) {

    // PDF output is handled by the base class; the embedding below only runs for the other save
    // formats.
    if(saveFormat == SaveFormat.PDF){
      super.includeAttachments(cache,componentContainer,fields,saveFormat, outputFormat);
      return;
    }

    byte[] original = cache.toByteArray();
    try {
      Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
      List<AttachmentDto> attachmentsDto = new ArrayList<>(0);

      // A missing or unparsable attachment list leaves the list empty; the document still gets its
      // final centred paragraph and is saved again.
      if (fields.get("AttachmentsResources") != null) {
        try {
          attachmentsDto = gson.fromJson(fields.get("AttachmentsResources").toString(),
              new TypeToken<ArrayList<AttachmentDto>>() {}.getType());
        } catch (Exception e) {
          LOGGER.error("An exception has occurred while attachements were being loaded from IssueMapping.", e);
        }
      }

      // The finished document is reloaded from the cache, and the cache is then emptied so the
      // version with attachments replaces it on save. If anything fails after the reset, the outer
      // catch logs and restores the document without attachments.
      Document doc =  new Document(new ByteArrayInputStream(original));
      com.aspose.words.DocumentBuilder builder = new com.aspose.words.DocumentBuilder(doc);
      cache.reset();

      // build insert message
      builder.moveTo(doc.getLastSection().getBody().getLastParagraph());
      // To insert a final paragraph
      builder.insertParagraph();
      builder.getParagraphFormat().setAlignment(1);

      File tmpPathAttachments = componentContainer.getResourceManager().getTemporaryFolderPath();
      // copy each attachment to a temporary file and embed it
      attachmentsDto.forEach(attachDto -> {

        // The attachment name is appended to the temporary folder path, so a name such as "../x"
        // could leave the folder; the check below rejects it before anything is written.
        File file = new File(tmpPathAttachments.getAbsolutePath().
            concat(File.separator) + attachDto.getName());
        if (!isInsideFolder(tmpPathAttachments, file)) {
          LOGGER.error("Attachment name resolves outside the temporary folder: {}",
              attachDto.getName());
          return;
        }
        if (attachDto.getFilePath() != null && !attachDto.getFilePath().isEmpty()) {
          // jira server
          File fileSource = new File(attachDto.getFilePath());
          try {
            FileUtils.copyFile(fileSource, file);
          } catch (IOException e1) {
            LOGGER.error("Error while copying the server file", e1);
          }
        } else if(attachDto.getUrl() != null && !attachDto.getUrl().isEmpty()) {
          //jira cloud
          InputStream is = new ByteArrayInputStream(componentContainer.getResourceManager()
              .loadResource(attachDto.getUrl()));
          try {
            OutputStream outputStream = new FileOutputStream(file);
            IOUtils.copy(is, outputStream);
            outputStream.close();
          } catch (Exception e1) {
            LOGGER.error("Error while copying the cloud file", e1);
          }
        }
        // embed the attachment as an icon
        try {
          // Each attachment is embedded as an OLE icon labelled with its name. The temporary copy
          // is deleted right after, so the file is used only while it is being inserted.
          builder.insertOleObjectAsIcon(file.getAbsolutePath(), false, null, " " + attachDto.getName());
        }catch (Exception e1) {
          LOGGER.error("Can not insert Ole Object in to the document", e1);
        }
        builder.insertParagraph();
        if(!file.delete()) {
          LOGGER.error("The file wasn't successfully deleted.");
        }
      });

      // File.delete removes only an empty directory, so this succeeds only when every copied
      // attachment was deleted above.
      if(!tmpPathAttachments.delete()){
        LOGGER.error("The temporary folder wasn't successfully deleted.");
      }

      doc.save(cache, saveFormat);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      cache.reset();
      cache.write(original, 0, original.length);
    }
  }

  /**
   * Resolves both paths canonically, so ".." segments and symbolic links are followed before the
   * comparison. Returns true only for a path strictly below the folder; the folder itself and any
   * path that fails to resolve count as outside.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      java.nio.file.Path base = folder.getCanonicalFile().toPath();
      java.nio.file.Path target = file.getCanonicalFile().toPath();
      return target.startsWith(base) && !target.equals(base);
    } catch (IOException e) {
      LOGGER.error("Unable to resolve attachment path", e);
      return false;
    }
  }

  /**
   * Write watermark with text into a document file.
   *
   * @param doc   docx document.
   * @param output
   * @param processParameters
   * @throws XporterRuntimeException
   */
  @Override
  protected void writeWaterMark(Object doc, OutputFormatType output,
      ProcessParameters  processParameters)
      throws XporterRuntimeException {
    try {
      Document document = (Document) doc;

      // For RTF, the watermark text is added as a bold centred paragraph at the end of the first
      // section only; the loop returns after one pass, so no footer or image watermark is added.
      if (OutputFormatType.RTF == output) {

        com.aspose.words.DocumentBuilder builder =
            new com.aspose.words.DocumentBuilder(document);
        for (Iterator iterator = document.getSections().iterator(); iterator.hasNext();) {
          Section sect = (Section) iterator.next();
          builder.moveTo(sect.getBody().getLastChild());
          builder.insertParagraph().getParagraphFormat().clearFormatting();
          builder.getFont().setBold(true);
          builder.getParagraphFormat().setAlignment(1);
          builder.writeln(processParameters.getAppSource().getWatermarkText());
          return;
        }
      }

      // The text goes into every existing footer type of the first section. If the section has no
      // footer, a primary footer is created through the builder.
      Section section  = document.getFirstSection();
      if (section != null) {
        boolean changed = false;
        HeaderFooter footer = section.getHeadersFooters()
            .getByHeaderFooterType(HeaderFooterType.FOOTER_FIRST);
        if (footer != null) {
          footer.appendParagraph(processParameters.getAppSource().getWatermarkText());
          changed = true;
        }

        footer = section.getHeadersFooters()
            .getByHeaderFooterType(HeaderFooterType.FOOTER_PRIMARY);
        if (footer != null) {
          footer.appendParagraph(processParameters.getAppSource().getWatermarkText());
          changed = true;
        }

        footer = section.getHeadersFooters()
            .getByHeaderFooterType(HeaderFooterType.FOOTER_EVEN);
        if (footer != null) {
          footer.appendParagraph(processParameters.getAppSource().getWatermarkText());
          changed = true;
        }

        if (!changed) {
          com.aspose.words.DocumentBuilder builder =
              new com.aspose.words.DocumentBuilder(document);
          builder.moveToHeaderFooter(HeaderFooterType.FOOTER_PRIMARY);
          builder.write(processParameters.getAppSource().getWatermarkText());
        }
      }

      // 350x350 image, loaded from the classpath under the app source's image name and positioned
      // by the numeric layout settings below.
      Shape watermark = new Shape(document, ShapeType.IMAGE);
      watermark.getImageData().setImage(DocumentBuilderBase.class
          .getClassLoader().getResourceAsStream(processParameters.getAppSource().getImageName()));
      watermark.setHeight(350);
      watermark.setWidth(350);
      watermark.setRotation(0);
      watermark.setBehindText(false);
      int relativeHorizontalPosition = 1;
      watermark.setRelativeHorizontalPosition(relativeHorizontalPosition);
      int relativeVerticalPosition = 1;
      watermark.setRelativeVerticalPosition(relativeVerticalPosition);
      watermark.setWrapType(3);
      watermark.setVerticalAlignment(2);
      watermark.setHorizontalAlignment(2);

      // Create a new paragraph and append the watermark image inside.
      Paragraph watermarkPara = new Paragraph(document);
      watermarkPara.appendChild(watermark);

      // Insert the watermark into the headers of each document section.
      for (Section sect : document.getSections()) {
        // There could be up to three different headers in each section.
        insertWatermarkIntoHeader(watermarkPara, sect, HeaderFooterType.HEADER_PRIMARY);
        insertWatermarkIntoHeader(watermarkPara, sect, HeaderFooterType.HEADER_FIRST);
        insertWatermarkIntoHeader(watermarkPara, sect, HeaderFooterType.HEADER_EVEN);
      }
    } catch (Exception e) {
      throw new XporterRuntimeException(e);
    }
  }
}
