/*
 * Fills in the header and footer texts of a workbook's first worksheet by running each one through
 * the Word-based placeholder processor and writing the plain result back. process walks header
 * sections 0 to 2 and then footer sections 0 to 2, calling getValue on each one that is not null.
 * getValue renders the text into a throwaway Word document, processes it against either the issue
 * data or the total data, and flattens the result to a string. Variables set while processing one
 * section are kept in sharedVariables, so sections processed later can read them.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.PageSetup;
import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.WordIterationHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.XporterProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process the Header and Footer of the Document.
 */
public class HeaderFooterConverter {
  private static final Logger LOGGER = LoggerFactory.getLogger(HeaderFooterConverter.class);

  private final Workbook workbook;
  /**
   * Starts empty for each converter and grows as sections are processed; each getValue seeds the
   * processing model from it and merges the new local variables back in.
   */
  private final Map<String, Object> sharedVariables;
  private final Map<String, Object> data;
  private final ComponentContainer componentContainer;
  private final ProcessParameters processparameters;
  private final Map<String, Object> totalData;

  public HeaderFooterConverter(final Workbook document, final Map<String, Object> data,
                               final ComponentContainer componentContainer, final ProcessParameters processParameters,
                               final Map<String, Object> totalData) {
    workbook = document;
    sharedVariables = new HashMap<>();
    this.data = data;
    this.componentContainer = componentContainer;
    processparameters = processParameters;
    this.totalData = totalData;
  }

  /**
   * Process the three Header/Footer sections of the first worksheet.
   *
   * @throws XporterInterruptException if throws a {@link com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException} during the iterations
   */
  public void process() throws XporterInterruptException {
    final PageSetup pageSetup = workbook.getWorksheets().get(0).getPageSetup();
    // Sections whose text is null are skipped and left as they are.
    for (int i : IntStream.range(0, 3).filter(index -> pageSetup.getHeader(index) != null).toArray()) {
      String header = pageSetup.getHeader(i);
      pageSetup.setHeader(i, getValue(header));
    }

    // Footers run after all headers, so they see variables set by any header.
    for (int i : IntStream.range(0, 3).filter(index -> pageSetup.getFooter(index) != null).toArray()) {
      String footer = pageSetup.getFooter(i);
      pageSetup.setFooter(i, getValue(footer));
    }
  }

  /**
   * Convert the value.
   *
   * @param value the original value
   * @throws XporterInterruptException if the processing is interrupted
   */
  private String getValue(final String value) throws XporterInterruptException {
    try {
      final Document tempDoc = new Document();
      // A fresh MappingManager per section sees the shared variables as they stand after the
      // previous sections.
      final MappingManager mappingManager = new MappingManager(this.data, this.sharedVariables);
      final Map<String, Object> issueListTemp = new HashMap<>(mappingManager.getIssueMap());
      final DocumentBuilder tempBuilder = new DocumentBuilder(tempDoc);
      tempBuilder.write(XporterBuilderUtils.replaceIterations(value, mappingManager));

      DataProcessingModel dataProcessing = new DataProcessingModel();
      this.sharedVariables.forEach(dataProcessing::addLocalVar);

      //Creates the right conversor based in the information it has
      final boolean checkIssues = PatternHelper.isMapingStartForObjects(value) && value.contains("&{end}");
      // A value that starts an object mapping and contains the &{end} marker is processed against
      // totalData; any other value only sees the copy of the issue map.
      final XporterProcessor xporter = checkIssues ?
                                       new XporterProcessor(this.totalData,
                                                            WordIterationHelper.iterationDefinition(),
                                                            this.componentContainer) :
                                       new XporterProcessor(issueListTemp, WordIterationHelper.iterationDefinition(),
                                                            this.componentContainer);

      final Document resultDoc = xporter.process(tempDoc, this.processparameters, dataProcessing);
      // keeps the variables set while processing this value for the following sections
      this.sharedVariables.putAll(dataProcessing.getLocalVars());

      // Form feeds are dropped and carriage returns become line feeds; for example, a result "Page
      // 1\r\f" becomes "Page 1\n", and the trimming below reduces it to "Page 1".
      String stringValue = resultDoc.getText().replace("\f", "").replace('\r', '\n');

      // strips trailing white spaces and horizontal white spaces at both ends
      return stringValue.replaceAll("\\s+$", "").replaceAll("(^\\h*)|(\\h*$)", "");

    } catch (XporterInterruptException e) {
      // Interruptions propagate to process and on to its caller.
      throw e;
    } catch (Exception e) {
      // Any other failure is logged and the section is set to an empty string rather than keeping
      // its placeholder text.
      LOGGER.error("Error processing Header/Footer {} value", value, e);
      return "";
    }
  }
}
