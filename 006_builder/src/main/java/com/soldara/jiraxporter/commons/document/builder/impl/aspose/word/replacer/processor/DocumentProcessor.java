/*
 * Fills a Word template with data using Aspose.Words. process takes a deque of ProcessingNodeModel
 * items; for each one, processItem finds the matching source node in the working output document,
 * appends a clone of it at the end, points the item at the clone and dispatches by statement type
 * to the iteration, conditional, paragraph, dynamic, chart, same-line and other helper processors,
 * which call back into this class. Template content and cloned sources are collected in
 * nodesToRemove and detached at the end, so only generated copies remain. The sourceLastNode and
 * targetLastNode cursors carry the position from item to item and are shared with the helpers
 * through accessors. In long runs saveTemporaryDocument writes the output to disk in parts and
 * restarts it from the untouched template clone, and process merges those parts before returning.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Body;
import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.BreakType;
import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.DocumentBase;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.GroupShape;
import com.aspose.words.HeaderFooter;
import com.aspose.words.ImportFormatMode;
import com.aspose.words.Node;
import com.aspose.words.NodeImporter;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Table;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.PatternHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ChartModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ForModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageAttachModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageUrlModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.QrCodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one export run: the output document, the source and target cursor nodes, the
 * removal set and the bookmark counters. The no-argument constructor leaves dataProcessing, every
 * helper processor and nodesToRemove null; existSomeMappingsInHeader creates its pattern processor
 * on demand when it is null.
 */
public class DocumentProcessor {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(DocumentProcessor.class);

  /**
   * Keys that, when they are the first key of the data map, stop processChildren from dropping a
   * ForObjects item's children whose for-context does not match that key.
   */
  private static final String[] VALUES_TO_IGNORE =
      {"bulkFixVersions","STRUCTURE_REPORT","_OBJECTS_LIST_"};

  /**
   * Node text keyed by the node's hashCode(). It is filled by setLastNodeStrings from
   * insertLastHtmlNodeString and setLastNodeStringForIssues, and other processors reach it through
   * getLastNodeStrings and deleteLastNodeStrings.
   */
  private final Map<Integer, String> lastNodeStrings = new HashMap<>();

  /**
   * Names of bookmarks whose BookmarkStart processBookmarks has met but whose BookmarkEnd it has
   * not yet handled; a name is removed again when its end is processed.
   */
  private final Set<String> bookmarksSet = new HashSet<>();
  
  /**
   * Per bookmark name, how many times replaceBookmark has renamed its start. A count of 0 means
   * the plain name is still in use; a count of n means the current copy is named with n appended.
   */
  private final Map<String, Integer> bookmarksMap = new HashMap<>();

  private IterationProcessor iteratorProcessor;

  private ConditionalProcessor conditionalProcessor;

  private ParagraphProcessor paragraphProcessor;

  /**
   * Output nodes that must not survive: template content cloned into docOutput and every source
   * node that has been cloned. Because it is a set, marking a node twice is harmless, and nodes
   * already detached are skipped when the set is emptied.
   */
  private Set<Node> nodesToRemove;

  private DataProcessingModel dataProcessing;

  private DynamicProcessor dynamicProcessor;

  private PatternProcessor patternProcessor;

  private ImageProcessor imageProcessor;

  private MarkupProcessor markupProcessor;

  private ChartProcessor chartProcessor;

  private QrCodeProcessor qrCodeProcessor;

  /**
   * The last node placed by addNodeAfter, or the parent of the chart imported by
   * importChartAfterNoRef. addProcessedChildrenNodes reads it back after a chart import.
   */
  private Node refNode;

  private ProcessParameters processParameters;

  private SameLineProcessor sameLineProcessor;

  /**
   * Other processors set this through setIsToBreak. While this flag or isToContinue is true,
   * processChildren cuts the remaining children off the list instead of processing them.
   */
  private boolean isToBreak = false;

  private boolean isToContinue = false;

  /**
   * Builder over docOutput. Its document is where updatePnm and the Table case look up source
   * nodes by index and where clones are appended.
   */
  private DocumentBuilder currentBuilder;

  /**
   * Number of parts saveTemporaryDocument has already written to disk. Any value other than 0
   * makes process merge the saved parts with the rest of the output before returning.
   */
  private int docIndex = 0;

  /**
   * 1000 * 60 * 15 = 900,000 ms, which is fifteen minutes between flushes of the output to disk.
   */
  private static final int THIRTY_MINUTES_MS = 1000 * 60 * 15;

  /**
   * Working output: a clone of the template whose original content is marked for removal, with
   * generated clones appended to its last section. It is replaced by a fresh clone after each
   * flush.
   */
  private Document docOutput;

  /**
   * Untouched clone of the template. It is used to restart docOutput after a flush and supplies
   * the template section count.
   */
  private Document docAux;

  /**
   * Time of the last flush attempt, or of construction if none has happened; saveTemporaryDocument
   * compares it with the current time.
   */
  private long timestamp = System.currentTimeMillis();

  /**
   * Held per instance. process() resets both to "" at its start.
   */
  private String finalFilePath;

  /**
   * Path of each part written after the first. It is derived from finalFilePath by putting
   * newFile.docx in place of final.docx, so both files sit in the same folder.
   */
  private String newFilePath;

  /**
   * The output node matching the item being handled, before it is cloned. It is kept between items
   * so a later item can find its node relative to this one.
   */
  private Node sourceLastNode = null;

  /**
   * The clone most recently appended for an item. Tables, cells and shapes of later items are
   * looked up inside it.
   */
  private Node targetLastNode = null;

  /**
   * Time of the last progress update; set while process runs and reset to null when it ends.
   */
  private LocalTime lastUpdate = null;

  /**
   * Index of the template section currently being filled. processItem compares it with each item's
   * section index to decide when to append a new output section.
   */
  private int currentSection = 0;

  public DocumentProcessor() {}

  /**
   * Helpers are built in dependency order: paragraphProcessor exists before conditionalProcessor,
   * which receives it, and patternProcessor exists before imageProcessor.
   */
  public DocumentProcessor(
      DataProcessingModel dataProcessing, ProcessParameters processParameters) {
    this.dataProcessing = dataProcessing;
    paragraphProcessor = new ParagraphProcessor(this, dataProcessing);
    iteratorProcessor = new IterationProcessor(this, dataProcessing, processParameters);
    nodesToRemove = new HashSet<>();
    dynamicProcessor = new DynamicProcessor(this, dataProcessing);
    patternProcessor = new PatternProcessor(dataProcessing);
    imageProcessor = new ImageProcessor(this, dataProcessing, patternProcessor);
    conditionalProcessor = new ConditionalProcessor(this, dataProcessing, paragraphProcessor);
    markupProcessor = new MarkupProcessor(this, dataProcessing);
    this.processParameters = processParameters;
    this.sameLineProcessor = new SameLineProcessor(dataProcessing, this);
    chartProcessor = new ChartProcessor(this, dataProcessing);
    qrCodeProcessor = new QrCodeProcessor(this);
  }

  /**
   * Replaces docOutput with a deep clone of doc and marks every child of each section body, header
   * and footer for removal. Once the marked nodes are detached, only content appended afterwards
   * remains. If cloning fails, the error is logged and the builder is built on the earlier
   * docOutput.
   */
  public void setNewCurrentBuilder(Document doc) {

    try {
      this.docOutput = (Document) doc.deepClone(true);
      
      // Only direct children of each body are marked. Clones added later to the same body are not
      // in the set, so they survive the final removal.
      Arrays.stream(docOutput.getChildNodes().toArray())
        .filter(node -> node.getNodeType() == NodeType.SECTION)
        .forEach(section -> ((Section) section).getBody()
            .getChildNodes()
            .forEach(node -> this.addOnlyNodeToRemove((Node) node)));
      
      // Header and footer children are marked too; copyHeaderAndFooter detaches those of a section
      // before copying its headers and footers onto the output's last section.
      Arrays.stream(docOutput.getChildNodes().toArray())
          .filter(node -> node.getNodeType() == NodeType.SECTION)
          .forEach(section -> ((Section) section).getHeadersFooters()
              .forEach(headerFooter -> headerFooter.getChildNodes()
                  .forEach(node -> this.addOnlyNodeToRemove((Node) node))));
    } catch (Exception e) {
      LOGGER.error("Error setting new Builder", e);
    }
    this.currentBuilder = new DocumentBuilder(this.docOutput);
  }

  /**
   * Appends, after the output's last section, a childless copy of the section at currentSection.
   * It then gives that copy an empty Body, so the clones that updatePnm and the Table case append
   * to the last section's body have a place to go.
   */
  private void importSection() {
    Section newSection = (Section) this
        .currentBuilder.getDocument().getSections().get(this.currentSection).deepClone(false);
    this.currentBuilder.getDocument().insertAfter(newSection, this.currentBuilder.getDocument().getLastSection());
    Body newBody = new Body(this.currentBuilder.getDocument());
    newSection.appendChild(newBody);
  }

  /**
   * Items are handled in deque order, and each may carry its own children. The working documents
   * are cloned from the first item's document, so an empty deque makes getFirst throw
   * NoSuchElementException. A failing item is logged and skipped, while an
   * XporterInterruptException stops the run and is passed on.
   */
  public Document process(Deque<ProcessingNodeModel> processingItems, ExportProgressInfo epi) 
      throws ProcessException {
    LOGGER.debug("Start processing document.");

    // docAux is kept apart from docOutput because docOutput is altered during the run and replaced
    // after each flush.
    this.docAux = (Document) processingItems.getFirst().getNode().getDocument().deepClone(true);
    docOutput = (Document) processingItems.getFirst().getNode().getDocument().deepClone(true);
    setNewCurrentBuilder(docOutput);
    epi.setMaxProgress(processingItems.size());
    int index = 0;

    ProcessingNodeModel pnm;
    newFilePath = "";
    finalFilePath = "";
    // With several template sections, generated content goes into an extra section appended after
    // them; the template sections themselves are removed at the end.
    if (docAux.getSections().getCount() > 1) {
      importSection();
    }
    epi.updateProcess(dataProcessing.getComponentContainer().getExportProgressManager());
    lastUpdate = LocalTime.now();
    // The finally block advances the progress count for every popped item, whether or not it
    // succeeded, so the count reaches the maximum set above unless an interrupt ends the loop.
    while (!processingItems.isEmpty()) {
      try {
        pnm = processingItems.pop();
        processItem(pnm);
        // After the last item of a multi-section template, the headers and footers of that item's
        // section are copied to the output's last section.
        if ((processingItems.size() == 0)
            && docAux.getSections().getCount() > 1) {
          copyHeaderAndFooter(pnm);
        }
      } catch (Exception ex) {
        if (ex instanceof XporterInterruptException) {
          throw ex;
        }
        LOGGER.error("Error processing pnm item", ex);
      } finally {
        index++;
        epi.setCurrentProgress(index,
            dataProcessing.getComponentContainer().getExportProgressManager());
        lastUpdate = LocalTime.now();
      }
    }
    LOGGER.debug("End processing document.");
    // Detaches every marked node that is still in a tree. Nodes already removed, for example by
    // copyHeaderAndFooter, have no parent and are skipped.
    nodesToRemove.stream()
        .filter(node -> node.getParentNode() != null)
        .forEach(Node::remove);
    // Removes as many leading sections as the template has, which are the template sections ahead
    // of the generated one. For a template with 3 sections, the loop removes the current first
    // section three times.
    if (docAux.getSections().getCount() > 1) {
      for (int i = 0; i < docAux.getSections().getCount(); i++) {
        docOutput.getFirstSection().remove();
      }
    }
    sourceLastNode = null;
    targetLastNode = null;
    lastUpdate = null;
    // When parts were flushed, the rest of the output is saved as the last part, appended to
    // final.docx by mergeDocuments and reloaded as the result, and the folder holding final.docx
    // is deleted. For a final path of T/P/final.docx, the part is T/P/newFile.docx and the deleted
    // folder is T/P/.
    if (docIndex != 0) {
      // After exactly one flush newFilePath is still empty, because saveTemporaryDocument derives
      // it only when docIndex is already above 0 at save time.
      if ("".equals(newFilePath)) {
        newFilePath = finalFilePath.replace("final.docx", "newFile.docx");
      }
      try {
        docOutput.save(newFilePath);
        mergeDocuments();
        docOutput = new Document(finalFilePath);
        FileUtils.deleteDirectory(new File(finalFilePath.replace("final.docx", "")));
      } catch (Exception e) {
        LOGGER.error("Error merging document", e);
      }
    }
    
    return docOutput;
  }

  /**
   * Replaces the headers and footers of the last section with copies of those
   * from the section the given node belongs to.
   * 
   * @param pnm node whose section provides the headers and footers
   */
  private void copyHeaderAndFooter(ProcessingNodeModel pnm) {
    // The section is taken by the item's section index in the output document, where header and
    // footer items were cloned in place next to their template nodes.
    Section originalSection = currentBuilder
        .getDocument().getSections().get(pnm.getSectionIndex());
    if (originalSection.getHeadersFooters().getCount() > 0) {
      // The marked nodes inside that section's headers and footers are the template nodes and
      // cloned sources. Detaching them first leaves only the processed copies in the headers and
      // footers about to be copied.
      nodesToRemove.stream()
      .filter(n -> (n.getAncestor(NodeType.HEADER_FOOTER) != null
          && n.getDocument()
          .indexOf(
              n.getAncestor(NodeType.SECTION)) == pnm.getSectionIndex()))
      .forEach(n -> n.remove());
      // The last section's own headers and footers are dropped, so the imported copies replace
      // them instead of adding to them.
      Section newSection = currentBuilder.getDocument().getLastSection();
      newSection.getHeadersFooters().clear();
      originalSection.getHeadersFooters()
      .forEach(hforiginal -> {
        // importNode creates a deep copy owned by the output document; the headers and footers it
        // copies stay in their own section.
        Node hfnew = newSection.getDocument().importNode(hforiginal, true, ImportFormatMode.KEEP_SOURCE_FORMATTING);
        newSection.getHeadersFooters().add(hfnew);
      });
    }
  }

  /**
   * Flushes the output to disk once 900,000 ms have passed since the last attempt, but only at an
   * item that does not split a table row. That means a same-line expression, an item with no cell
   * indexes or outside a table, an item in the last cell of its row, or the last paragraph of its
   * cell. For example, in a row of 3 cells a first cell index of 2 allows the save. The conditions
   * short-circuit, so the ROW and CELL ancestors are read only for nodes inside a table.
   */
  public void saveTemporaryDocument(ProcessingNodeModel pnm) {
    LOGGER.debug("Start Saving temporary document.");
    boolean toSave = pnm.getStatement() == Statement.SameLineExpression
        || pnm.getCellIndexes().isEmpty()
        || pnm.getNode().getAncestor(NodeType.TABLE) == null
        || pnm.getCellIndexes().get(0) == pnm.getNode().getAncestor(NodeType.ROW)
        .getChildNodes().getCount() - 1
        || pnm.getCellParaIndex() == pnm.getNode().getAncestor(NodeType.CELL).getChildNodes()
        .getCount() - 1;
    if ((System.currentTimeMillis() - timestamp >= THIRTY_MINUTES_MS) && toSave) {
      // Each removed node with its parent and next sibling, so a failed save can put it back.
      List<Node[]> removed = new ArrayList<>();
      try {
        nodesToRemove.stream()
            .filter(node -> node.getParentNode() != null)
            .forEach(node -> {
              removed.add(new Node[] {node, node.getParentNode(), node.getNextSibling()});
              node.remove();
            });
        // The template sections are removed as in process and recorded too, so a failed save can
        // put them back in order.
        if (docAux.getSections().getCount() > 1) {
          for (int i = 0; i < docAux.getSections().getCount(); i++) {
            removed.add(new Node[] {docOutput.getFirstSection(), docOutput,
                docOutput.getFirstSection().getNextSibling()});
            docOutput.getFirstSection().remove();
          }
        }
        // The first flush of a run sets the first part's path: the application's temporary folder,
        // then the process id, then /final.docx.
        if ("".equals(finalFilePath)) {
          finalFilePath = dataProcessing.getComponentContainer().getResourceManager()
              .getApplicationTemporaryFolder()
              + processParameters.getExportProgressInfo().getProcessId() + "/final.docx";
        }
        if (docIndex > 0 && "".equals(newFilePath)) {
          newFilePath = finalFilePath.replace("final.docx", "newFile.docx");
        }
        // The first flush writes final.docx directly; each later flush writes newFile.docx, which
        // mergeDocuments then appends to final.docx.
        String path = docIndex > 0 ? newFilePath : finalFilePath;
        docOutput.save(path);
        // The marked nodes belong to the document being replaced, so the marks are dropped.
        // mergeDocuments does nothing while docIndex is still 0.
        nodesToRemove.clear();
        mergeDocuments();
        docIndex++;
        // Output restarts from a fresh clone of the untouched template with all its content
        // marked. Both cursor nodes are cleared so the next updatePnm looks up its source node by
        // index again.
        setNewCurrentBuilder(docAux);
        this.sourceLastNode = null;
        this.targetLastNode = null;
        // With several sections, the empty section for generated content is appended again, copied
        // from the section at currentSection.
        if (docAux.getSections().getCount() > 1) {
          importSection();
        }
      } catch (Exception e) {
        LOGGER.error("Error saving part of the document.", e);
        // Processing goes on over the whole output, so what was removed is put back, last first.
        for (int i = removed.size() - 1; i >= 0; i--) {
          ((CompositeNode) removed.get(i)[1]).insertBefore(removed.get(i)[0], removed.get(i)[2]);
        }
      } finally {
        // The timestamp is reset even when saving failed, so the next attempt waits another full
        // interval.
        timestamp = System.currentTimeMillis();
      }
    }
  }

  /**
   * Loads final.docx, inserts the part at newFilePath at its end while keeping differing styles,
   * and saves the result over final.docx. When docIndex is 0 there is nothing to merge, and
   * failures are logged rather than thrown.
   */
  public void mergeDocuments() {
    if (docIndex > 0) {
      try {
        String finalPath = finalFilePath;
        Document doc1 = new Document(finalPath);
        Document doc2 = new Document(newFilePath);
        DocumentBuilder builder = new DocumentBuilder(doc1);
        builder.moveToDocumentEnd();
        builder.insertDocument(doc2, ImportFormatMode.KEEP_DIFFERENT_STYLES);
        builder.getDocument().save(finalPath);
      } catch (Exception e) {
        LOGGER.error("Error merging Documents", e);
      }
    }
    LOGGER.debug("Start removing nodes.");
  }

  /**
   * Replaces the field values on the shared model and rebuilds the iteration, conditional and
   * paragraph processors; the other helpers keep working on the same model object.
   */
  public void updateDataProcessing(Map<String, Object> fields) {
    LOGGER.debug("Start updateDataProcessing.");
    dataProcessing.setFields(fields);
    iteratorProcessor = new IterationProcessor(this, dataProcessing, processParameters);
    conditionalProcessor = new ConditionalProcessor(this, dataProcessing, paragraphProcessor);
    paragraphProcessor = new ParagraphProcessor(this, dataProcessing);
    LOGGER.debug("End updateDataProcessing.");
  }

  /**
   * Delegates to the paragraph processor with both of its boolean flags set to false.
   */
  public String getNodeProcessingValue(Node nodeProcessing, String expression, ProcessingNodeModel pnm) {
    return paragraphProcessor.getNodeProcessingValue(nodeProcessing, expression, pnm, false, false);
  }

  /**
   * Each item first gets its own node in the output, usually a clone of its source node appended
   * at the end, and is then handled by its statement type. pnm is returned even when handling
   * failed; only an XporterInterruptException escapes.
   */
  public ProcessingNodeModel processItem(ProcessingNodeModel pnm) throws XporterInterruptException {
    try {
      LOGGER.debug("Start processItem.");
      // In a multi-section template, reaching the last child of a section body copies that
      // section's headers and footers before the item is handled.
      if (docAux.getSections().getCount() > 1
      && pnm.getNode().getAncestor(NodeType.BODY) != null
      && pnm.getNode()
          .getAncestor(NodeType.BODY).indexOf(pnm.getNode()) 
              == pnm.getNode()
              .getAncestor(NodeType.BODY).getChildNodes().getCount() - 1) {
        copyHeaderAndFooter(pnm);
      }
      // Moves forward one section at a time and appends a new empty output section for it.
      if (pnm.getSectionIndex() > this.currentSection) {
        this.currentSection++;
        importSection();
      }
      switch (pnm.getStatement()) {
        case Table:
          LOGGER.debug("Processing Table.");
          // In a nested table, the source is the cell paragraph of the enclosing clone addressed
          // by the first row index, the first cell index and the cell paragraph index.
          if (dataProcessing.isInTable()) {
            Table table = NodeType.TABLE == this.targetLastNode.getNodeType()
                ? (Table) this.targetLastNode : (Table) this.targetLastNode.getAncestor(NodeType.TABLE);
                this.sourceLastNode = table.getRows()
                    .get(pnm.getRowIndexes().get(0)).getCells()
                    .get(pnm.getCellIndexes().get(0))
                    .getChildNodes().get(pnm.getCellParaIndex());
          } else if (dataProcessing.isInShape()) {
            // Inside a shape, the source is the sibling of the current target at the shape
            // paragraph index.
            this.sourceLastNode = this.targetLastNode.getParentNode().getChildNodes().get(pnm.getShapeParaIndex());
          } else {
            // Otherwise the source is addressed by section and node index. It is looked up in the
            // body when the item has no header or footer ancestor and its header/footer index is
            // -1, and in that header or footer otherwise.
            this.sourceLastNode = null == pnm.getNode().getAncestor(NodeType.HEADER_FOOTER)
                && -1 == pnm.getHeaderFooterIndex()
                ? ((Section) this.currentBuilder.getDocument()
                    .getChildNodes().get(pnm.getSectionIndex()))
                .getBody().getChildNodes().get(pnm.getNodeIndex())
                :
                  ((Section) this.currentBuilder.getDocument()
                      .getChildNodes().get(pnm.getSectionIndex()))
                  .getHeadersFooters().get(pnm.getHeaderFooterIndex())
                  .getChildNodes().get(pnm.getNodeIndex());

          }
          // A source in the last section or in a header or footer is deep-cloned and inserted
          // after the last child of its own parent. Any other source is imported into the same
          // document and appended to the body of the last section, where generated content
          // collects.
          if (this.sourceLastNode.getAncestor(NodeType.SECTION) 
              == this.sourceLastNode.getDocument().getLastChild()
              || null != this.sourceLastNode.getAncestor(NodeType.HEADER_FOOTER)) {
            this.targetLastNode = this.sourceLastNode
                .getParentNode().insertAfter(
                    this.sourceLastNode
                        .deepClone(true), this.sourceLastNode
                            .getParentNode().getLastChild());
          } else {
            NodeImporter importer = new NodeImporter(this.sourceLastNode
                .getDocument(), this.sourceLastNode.getDocument(),
                ImportFormatMode.KEEP_SOURCE_FORMATTING);
            Node importedNode = importer.importNode(this.sourceLastNode, true);
            Section targetSection = (Section) this.sourceLastNode.getDocument().getLastChild();
            this.targetLastNode =
                targetSection.getBody().appendChild(importedNode);
          }
          ((Table) this.targetLastNode).getChildNodes(NodeType.PARAGRAPH, true).
          forEach(paragraph -> this.addOnlyNodeToRemove((Node) paragraph));
          ((Table) this.targetLastNode).getChildNodes(NodeType.TABLE, true).
          forEach(table -> this.addOnlyNodeToRemove((Node) table));
          // For a nested table, the container checked is the one holding the enclosing table;
          // otherwise it is the clone's own parent. If that container's last child is not a table,
          // the child is removed.
          Node lastNode = dataProcessing.isInTable()
              ? this.targetLastNode.getAncestor(NodeType.TABLE)
              .getParentNode().getLastChild()
              : this.targetLastNode.getParentNode().getLastChild();
          if (NodeType.TABLE != lastNode.getNodeType()) {
            lastNode.remove();
          }
          // The clone's paragraphs and nested tables were marked above because child items build
          // their own copies from them. The source table is marked here; the clone itself is not.
          this.addOnlyNodeToRemove(this.sourceLastNode);

          pnm.setNode(this.targetLastNode);

          // The table depth is raised around the children, so nested items see isInTable and find
          // their cells inside this clone.
          dataProcessing.addTable();
          processChildren(pnm);
          dataProcessing.removeTable();

          // Afterwards the target climbs from the last child's node to a table: two table
          // ancestors up for a nested table, one for a top-level table. For a top-level table the
          // source is also set to that table, so the next body item is cloned after it.
          if (dataProcessing.isInTable()) {
            this.targetLastNode = this.targetLastNode
                .getAncestor(NodeType.TABLE).getAncestor(NodeType.TABLE);
          } else if (null != this.targetLastNode) {
            this.targetLastNode = this.targetLastNode.getAncestor(NodeType.TABLE);
            this.sourceLastNode = this.targetLastNode;
          }
          break;
        // A table of contents is only cloned; its children are not processed.
        case TableOfContent:
          LOGGER.debug("Processing Table of Content.");
          updatePnm(pnm);
          break;
        // Rows and cells get no node of their own; their children find their cell paragraphs
        // through updatePnm.
        case Row:
        case Cell:
          LOGGER.debug("Processing Row/Cell.");
          processChildren(pnm);
          break;
        case GroupShape:
          LOGGER.debug("Processing GroupShape.");
          // The group-shape depth is raised around the children. The target becomes the paragraph
          // holding a group shape, which is either the current target itself or its paragraph
          // ancestor.
          dataProcessing.addGroupShape();
          // TODO Check in which occasions targetLastNode is the ShapeNode.
          targetLastNode = ((Paragraph) targetLastNode)
            .getChildNodes(NodeType.GROUP_SHAPE, false).getCount() > 0
            ? targetLastNode : targetLastNode.getAncestor(NodeType.PARAGRAPH);
          // Source and item both point at that paragraph, so children are looked up inside it.
          this.sourceLastNode = this.targetLastNode;
          pnm.setNode(this.targetLastNode);
          this.processChildren(pnm);
          // After the children run, the target climbs back to its enclosing paragraph when there
          // is one.
          if (null != targetLastNode.getAncestor(NodeType.PARAGRAPH)) {
            targetLastNode = targetLastNode.getAncestor(NodeType.PARAGRAPH);
          }
          dataProcessing.removeGroupShape();
          break;
        case Shape:
          LOGGER.debug("Processing Shape.");
          // Children are processed only when both the target paragraph and the addressed shape
          // have non-blank text. The shape is child shapeIndex of the paragraph, or child
          // shapeIndex of the group shape at groupShapeIndex when inside a group.
          dataProcessing.addShape();

          if (!"".equals(targetLastNode.getText().trim())) {
            Shape shapeNode = dataProcessing.isInGroupShape()
                ? (Shape)((GroupShape) ((Paragraph) targetLastNode)
                .getChildNodes().get(pnm.getGroupShapeIndex()))
                .getChildNodes().get(pnm.getShapeIndex())
                : (Shape)((Paragraph) targetLastNode)
                    .getChildNodes().get(pnm.getShapeIndex());

                    if (!"".equals(shapeNode.getText().trim())) {
                      // Processing continues on the shape's first child. All of its siblings in
                      // the shape are marked, so only the copies built by the children remain.
                      targetLastNode = shapeNode.getFirstChild();
                      pnm.setNode(targetLastNode);
                      this.targetLastNode.getParentNode().getChildNodes()
                      .forEach(node -> this.addOnlyNodeToRemove((Node)node));
                      sourceLastNode = targetLastNode;
                      processChildren(pnm);
                    }
          }
          // The target returns to its enclosing paragraph. If the target is still inside a shape,
          // the source climbs to the paragraph holding that shape.
          if (null != targetLastNode.getAncestor(NodeType.PARAGRAPH)) {
            targetLastNode = targetLastNode.getAncestor(NodeType.PARAGRAPH);
          }
          if (null != targetLastNode.getAncestor(NodeType.SHAPE)) {
            this.sourceLastNode = this.sourceLastNode.getAncestor(NodeType.SHAPE)
                .getAncestor(NodeType.PARAGRAPH);
          }
          dataProcessing.removeShape();
          break;
        case Chart:
          LOGGER.debug("Processing Chart.");
          // Charts are drawn into the current target node rather than into a clone of their own.
          pnm.setNode(targetLastNode);
          chartProcessor.process(pnm);
          break;
        case ForObjects:
          LOGGER.debug("Processing For Objects.");
          // For-objects and aggregator loops receive this processor and the page break type from
          // the parameters.
          dynamicProcessor.process(this, pnm, 
              getProcessParameters().getBreakPageType());
          break;
        case ForAggregator:
          LOGGER.debug("Processing For Aggregator.");
          dynamicProcessor.processAggregator(this, pnm, 
              getProcessParameters().getBreakPageType());
          break;
        case For:
          LOGGER.debug("Processing For.");
          iteratorProcessor.process(pnm);
          break;
        case If:
        case IfForFilter:
          LOGGER.debug("Processing If/IfForFilter.");
          conditionalProcessor.process(pnm);
          break;
        // The flush check runs after the paragraph text is processed and before its children, so a
        // part saved to disk includes this paragraph.
        case Paragraph:
          LOGGER.debug("Processing Paragraph.");
          updatePnm(pnm);
          paragraphProcessor.process(pnm);
          this.saveTemporaryDocument(pnm);
          processChildren(pnm);
          break;
        // The clone is handed to the same-line processor; the item's children are not processed
        // here.
        case SameLineExpression:
          LOGGER.debug("Processing SameLineExpression.");
          updatePnm(pnm);
          sameLineProcessor.process(pnm);
          break;
        // End markers add nothing to the output, and their node is not cloned.
        case End:
          LOGGER.debug("Remove 'end' node.");
          break;
        default:
          break;
      }
      LOGGER.debug("End processItem.");
    } catch (Exception ex) {
      if (ex instanceof XporterInterruptException) {
        throw ex;
      }
      LOGGER.error("Error processing pnm item", ex);
    }

    return pnm;
  }

  /**
   * Writes the item tree to the debug log as nested tags without changing any document. A
   * paragraph logs its text but not its children, and any runtime error is logged rather than
   * thrown.
   */
  public void writeItem(ProcessingNodeModel pnm) {
    try {
      LOGGER.debug("Start writeItem.");
      switch (pnm.getStatement()) {
        case Table:
          LOGGER.debug("<TABLE>");
          writeChildren(pnm);
          LOGGER.debug("</TABLE>");
          break;
        case Row:
          LOGGER.debug("<ROW>");
          writeChildren(pnm);
          LOGGER.debug("</ROW>");
          break;
        case Cell:
          LOGGER.debug("<CELL>");
          writeChildren(pnm);
          LOGGER.debug("</CELL>");
          break;
        case Shape:
          LOGGER.debug("<SHAPE>");
          writeChildren(pnm);
          LOGGER.debug("</SHAPE>");
          break;
        case Chart:
          LOGGER.debug("<CHART>");
          writeChildren(pnm);
          LOGGER.debug("</CHART>");
          break;
        case ForObjects:
          LOGGER.debug("<FOR_OBJECTS>");
          writeChildren(pnm);
          LOGGER.debug("</FOR_OBJECTS>");
          break;
        case For:
          LOGGER.debug("<FOR>");
          writeChildren(pnm);
          LOGGER.debug("</FOR>");
          break;
        case If:
        case IfForFilter:
          LOGGER.debug("<IF>");
          writeChildren(pnm);
          LOGGER.debug("</IF>");
          break;
        case Paragraph:
          LOGGER.debug("<PARAGRAPH>");
          LOGGER.debug(pnm.getNode().getText());
          LOGGER.debug("</PARAGRAPH>");
          break;
        case SameLineExpression:
          LOGGER.debug("<SAMELINEEXPRESSION>");
          writeChildren(pnm);
          LOGGER.debug("</SAMELINEEXPRESSION>");
          break;
        case Set:
          LOGGER.debug("<SET/>");
          break;
        default:
          LOGGER.debug("DEFAULT");
          LOGGER.debug(pnm.getNode().getText());
          break;
      }
      LOGGER.debug("End writeItem.");
    } catch (RuntimeException ex) {
      LOGGER.error("Error writing pnm item", ex);
    }
  }

  /**
   * Skips ForObjects children when the loop context, read from the node text by
   * PatternHelper.getForContext, differs (ignoring case) from the first key of the data map,
   * unless that key is in VALUES_TO_IGNORE. The children list is cleared so later stages see none.
   * This reads the first data entry, so an empty data map throws NoSuchElementException for such
   * items.
   */
  public void processChildren(ProcessingNodeModel pnm) throws XporterInterruptException {
    LOGGER.debug("Start processChildren.");
    if (pnm.getStatement() == Statement.ForObjects && pnm.hasChildren()
        && !PatternHelper.getForContext(pnm.getNode().getText()).equalsIgnoreCase(
          this.dataProcessing.getData().entrySet().iterator().next().getKey())
        && Arrays.stream(VALUES_TO_IGNORE).noneMatch(this.dataProcessing.getData()
            .entrySet().iterator().next().getKey()::equals)) {
      pnm.getChildren().clear();
      return;
    }
    // Bookmarks directly under the item's node are renumbered before its children are cloned.
    processBookmarks(pnm);
    for (int i = 0; i < pnm.getChildren().size(); i++) {
      
      // Once a break or continue flag is set, the unprocessed tail is removed from the list
      // itself, so later stages such as addProcessedNodes never see it. For example, with 5
      // children and the flag set while child 1 runs, children 2 to 4 are dropped.
      if (isToBreak || isToContinue) {
        pnm.getChildren().subList(i, pnm.getChildren().size()).clear();
        break;
      }
      // Nested loop expressions are rewritten just before each child runs, so they use the
      // parent's current alternative variable.
      setJqlIssuesAltVar(pnm, i);
      this.processItem(pnm.getChildren().get(i));
    }
    LOGGER.debug("End processChildren.");
  }

  /**
   * Rewrites the expressions of a child loop so that references to the parent
   * loop variable point to the parent's alternative variable.
   */
  private void setJqlIssuesAltVar(ProcessingNodeModel pnm, int i) {
    if (null != pnm.getStatementData() && null != pnm.getChildren().get(i).getStatementData()
        && pnm.getStatementData() instanceof ForModel
        && pnm.getChildren().get(i).getStatementData() instanceof ForModel) {
      ForModel parentFor = (ForModel) pnm.getStatementData();
      ForModel childrenFor = (ForModel) pnm.getChildren().get(i).getStatementData();
      // The child's alternative variable is cleared each time, so the rewrite below runs whenever
      // the parent has one and the child has a clause or an expression.
      childrenFor.setAlternativeVariable(null);
      if (null != parentFor.getAlternativeVariable() && null == childrenFor.getAlternativeVariable()
          && (null != childrenFor.getClauseExpression() || null != childrenFor.getExpression())) {
        
        // an indexed reference to the parent variable takes precedence over the plain one
        if (null != childrenFor.getClauseExpression()) {
          // With parent variable x and alternative y, a clause holding [x_2] has every [x_2]
          // replaced by [y], while [x_3] is left as it is. In that case the plain form [x] is not
          // touched.
          Matcher m = Pattern.compile("\\[(" + parentFor.getVariableName() + ")(_\\d+)\\]")
              .matcher(childrenFor.getClauseExpression());
          if (m.find()) {
            childrenFor.setClauseExpression(childrenFor.getClauseExpression().replace(m.group(),
                "[" + parentFor.getAlternativeVariable() + "]"));
          } else {
            // Without an indexed reference, every [x] in the clause becomes [y].
            childrenFor.setClauseExpression(childrenFor.getClauseExpression().replaceAll(
                "\\[" + parentFor.getVariableName() + "\\]", 
                "[" + parentFor.getAlternativeVariable() + "]"));
          }
        }
        
        // The expression only gets the plain [x] to [y] rewrite.
        childrenFor.setExpression(childrenFor.getExpression().replaceAll(
            "\\[" + parentFor.getVariableName() + "\\]", 
            "[" + parentFor.getAlternativeVariable() + "]"));
      }
    }
  }

  /**
   * Rejoins suffix text that ended up in a node of its own: a child whose text equals the item's
   * suffix has that suffix appended to an earlier sibling's text and is then removed. It recurses
   * into new children that have children, then handles the End instruction's suffix. Text is
   * compared trimmed and without carriage returns.
   */
  public void mergeNodes(ProcessingNodeModel pnm) throws XporterInterruptException {
    LOGGER.debug("Start processChildren.");
    String nodeText = pnm.getNode().getText().trim().replaceAll("\r", "").
        replaceAll("\f", "");
    // Picks the last child whose text contains #{end} or &{end}. Because reduce keeps its second
    // argument, the result is the last match, or null when there is none.
    ProcessingNodeModel endNode = pnm.getChildren().stream().filter(
        child -> child.getNode().getText().contains("#{end}")
        || child.getNode().getText().contains("&{end}")).reduce((first, second) -> second).orElse(null);
    for (int i = 0; i < pnm.getNewChildren().size(); i++) {
      boolean toRemove = false;
      try {
        if (pnm.getNewChildren().get(i).hasChildren()) {
          this.mergeNodes(pnm.getNewChildren().get(i));
        } else {
          if (null != pnm.getSuffix() && pnm.getNewChildren().get(i).getNode().getText().trim()
              .replaceAll("\r", "").equals(pnm.getSuffix().trim().replaceAll("\r", ""))) {
            // When the previous sibling repeats this item's own text, the suffix goes onto the
            // sibling before that. For example, siblings "A", a copy of the item text and suffix
            // "S" turn "A" into "AS".
            if (pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText()
                    .trim().replaceAll("\r", "").equals(nodeText)) {
              pnm.getNewChildren().get(i).getNode().getPreviousSibling()
                  .getPreviousSibling().getRange().replace(
                      Pattern.compile(
                          MappingHelper.escapeMapping(
                              pnm.getNewChildren().get(i).getNode().getPreviousSibling()
                              .getPreviousSibling().getText().replaceAll("\r", ""))),
                          pnm.getNewChildren().get(i).getNode().getPreviousSibling()
                          .getPreviousSibling().getText().trim().replaceAll("\r", "")
                          + pnm.getSuffix().trim().replaceAll("\r", ""));
              toRemove = true;
            } else if (null != pnm.getSuffix() && pnm.getSuffix().trim().replaceAll("\r", "")
                .equals(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim()
                    .replaceAll("\r", ""))
                || endNode != null && null != endNode.getPrefix() && endNode.getPrefix().trim().replaceAll("\r", "")
                .equals(pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim()
                    .replaceAll("\r", ""))) {
              pnm.getNewChildren().get(i).getNode().getPreviousSibling().getRange().replace(
                  Pattern.compile(MappingHelper.escapeMapping(pnm.getNewChildren().get(i).getNode()
                      .getPreviousSibling().getText().replaceAll("\r", ""))),
                  pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim()
                      .replaceAll("\r", "")
                  + pnm.getSuffix().trim().replaceAll("\r", ""));
              toRemove = true;
            }
            // This check is separate from the two above. When the previous sibling contains the
            // item's prefix cut before its first "${", the suffix is appended to it as well. For a
            // prefix "Total: ${x}", the text looked for is "Total: ".
            if (pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim()
                .replaceAll("\r", "").contains(pnm.getPrefix().trim().replaceAll("\r", "")
                    .replaceAll("\\$\\{(.*)", ""))) {
              pnm.getNewChildren().get(i).getNode().getPreviousSibling().getRange().replace(
                  Pattern.compile(
                      MappingHelper.escapeMapping(pnm.getNewChildren().get(i).getNode()
                      .getPreviousSibling().getText().replaceAll("\r", ""))),
                  pnm.getNewChildren().get(i).getNode().getPreviousSibling().getText().trim()
                      .replaceAll("\r", "")
                  + pnm.getSuffix().trim().replaceAll("\r", "")
                  );
              toRemove = true;
            }
            // The suffix node is removed only when text was appended to a sibling and the node is
            // not the last child of its parent.
            if (null != pnm.getNewChildren().get(i).getNode().getNextSibling() && toRemove) {
              pnm.getNewChildren().get(i).getNode().remove();
            }
          }
        }
      } catch (Exception e) {
        LOGGER.error("Error merging: {}", e.getLocalizedMessage(), e);
        // A failure after text was appended still removes the suffix node, under the same
        // condition.
        if (null != pnm.getNewChildren().get(i).getNode().getNextSibling() && toRemove) {
          pnm.getNewChildren().get(i).getNode().remove();
        }
      }
    }
    
    /*
     * Appends the suffix of the End instruction to its prefix when that prefix
     * precedes a child node, removing the now redundant suffix node.
     */
    for (int i = 0; i < pnm.getChildren().size(); i++) {
      boolean replacedEnd = false;
      try {
        // A child whose previous sibling equals the End item's prefix has the End suffix appended
        // to that sibling.
        if (endNode != null && endNode.getPrefix() != null 
            && pnm.getChildren().get(i).getNode()
            .getPreviousSibling()
            .getText().trim()
            .replaceAll("\r", "")
            .equals(endNode.getPrefix().trim().replaceAll("\r", ""))) {
          pnm.getChildren().get(i).getNode().getPreviousSibling().getRange().replace(
              Pattern.compile(MappingHelper.escapeMapping(pnm.getChildren()
                  .get(i).getNode().getPreviousSibling().getText().replaceAll("\r", ""))),
              pnm.getChildren().get(i).getNode().getPreviousSibling().getText().trim()
                  .replaceAll("\r", "")
              + endNode.getSuffix().trim().replaceAll("\r", ""));
          replacedEnd = true;
        }
        
        // The next sibling is removed only when it holds exactly that suffix and the append above
        // happened for this child.
        if (endNode != null && replacedEnd && endNode.getSuffix() != null 
            && pnm.getChildren().get(i).getNode()
            .getNextSibling().getText().trim()
            .replaceAll("\r", "")
            .equals(endNode.getSuffix().trim().replaceAll("\r", ""))) {
          pnm.getChildren().get(i).getNode().getNextSibling().remove();
        }
      } catch (Exception e) {
        LOGGER.error("Error merging the suffix to the prefix of the End tag.", e);
      }
    }
    LOGGER.debug("End joinNodes.");
  }

  public void writeChildren(ProcessingNodeModel pnm) {
    LOGGER.debug("Start writeChildren.");
    for (ProcessingNodeModel pnode : pnm.getChildren()) {
      writeItem(pnode);
    }
    LOGGER.debug("End writeChildren.");
  }

  /**
   * Only marks the node; nothing is detached until process ends or a flush happens.
   */
  public void addOnlyNodeToRemove(Node node) {
    LOGGER.debug("Start addNodeToRemove.");
    nodesToRemove.add(node);
    LOGGER.debug("End addNodeToRemove.");
  }

  /**
   * Marks the node of each item and, recursively, the nodes of all its descendants.
   */
  public void removeChildren(List<ProcessingNodeModel> children) {
    LOGGER.debug("Start removeChildren.");
    for (ProcessingNodeModel pnode : children) {
      addOnlyNodeToRemove(pnode.getNode());

      removeChildren(pnode.getChildren());
      LOGGER.debug("End addNodeToRemove.");
    }
  }

  /**
   * Inserts nodeToAdd after the anchor, except that inside a cell it goes to the end of the cell.
   * If insertion throws, a deep copy is tried instead. refNode is set to nodeToAdd in every case,
   * including when the anchor has no parent or both attempts fail.
   */
  public void addNodeAfter(Node insertAfterNode, Node nodeToAdd) {
    LOGGER.debug("Start addNodeAfter.");
    CompositeNode parent = insertAfterNode.getParentNode();
    if (parent != null) {
      try {
        if (parent.getNodeType() == NodeType.CELL) {
          parent.appendChild(nodeToAdd);
        } else {
          parent.insertAfter(nodeToAdd, insertAfterNode);
        }
      } catch (Exception e) {
        try {
          parent.insertAfter(nodeToAdd.deepClone(true), insertAfterNode);
        } catch (Exception e1) {
          LOGGER.error("Error adding node after", e1);
          LOGGER.error("caused by ", e);
        }
      }
    }
    this.refNode = nodeToAdd;
    LOGGER.debug("End addNodeAfter.");
  }

  /**
   * Returns the node that later nodes should follow: nodeToAdd once inserted, otherwise the
   * anchor. A Shape anchor never gets a sibling and is returned unchanged, and an anchor without a
   * parent leaves nodeToAdd unplaced.
   */
  public Node addNodeAfterNoRef(Node insertAfterNode, Node nodeToAdd) {
    if (insertAfterNode instanceof Shape) { 
      return insertAfterNode;
    }
    LOGGER.debug("Start addNodeAfterNoRef.");
    CompositeNode parent = insertAfterNode.getParentNode();
    if (parent != null) {
      try {
        parent.insertAfter(nodeToAdd, insertAfterNode);
        return nodeToAdd;
      } catch (Exception e) {
        LOGGER.error("Error adding node after", e);
      }
    }
    
    LOGGER.debug("End addNodeAfterNoRef.");
    
    return insertAfterNode;
  }

  /**
   * Puts the shape in a new paragraph inserted at a builder moved to the anchor. Returns the
   * shape, or the anchor if anything throws.
   */
  public Node addShapeNodeAfterNoRef(Node insertAfterNode, Node nodeToAdd) {
    LOGGER.debug("Start addShapeNodeAfterNoRef.");
    try {
      DocumentBuilder builder = new DocumentBuilder((Document)insertAfterNode.getDocument());
      builder.moveTo(insertAfterNode);
      Paragraph paragraph = builder.insertParagraph();
      paragraph.appendChild(nodeToAdd);
      LOGGER.debug("End addShapeNodeAfterNoRef.");
      return nodeToAdd;
    } catch (Exception ex) {
      LOGGER.error("Error adding shape node after no reference", ex);
    }

    LOGGER.debug("End addShapeNodeAfterNoRef.");
    return insertAfterNode;
  }

  /**
   * Imports the chart into the anchor's document, removes from the anchor every shape that has OLE
   * data or a chart, and inserts the imported node at a builder moved to the anchor. refNode then
   * becomes the new node's parent. On failure refNode keeps its earlier value, which callers still
   * read.
   */
  public void importChartAfterNoRef(Node insertAfterNode, Node nodeToAdd) {
    try {
      LOGGER.debug("Start importNodeAfterNoRef.");
      DocumentBase document = insertAfterNode.getDocument();
      NodeImporter importer = new NodeImporter(nodeToAdd.getDocument(), document, ImportFormatMode.KEEP_SOURCE_FORMATTING);
      Node newNode = importer.importNode(nodeToAdd, true);
      DocumentBuilder builder = new DocumentBuilder((Document) document);
      builder.moveTo(insertAfterNode);
      for (Object shapeNode : ((CompositeNode) insertAfterNode).getChildNodes(NodeType.SHAPE, true)) {
        if (null == ((Shape) shapeNode).getOleFormat() 
            && !((Shape) shapeNode).hasChart()) {
          continue;
        }
        ((Node) shapeNode).remove();
      }
      builder.insertNode(newNode);
      this.refNode = newNode.getParentNode();
      LOGGER.debug("End importNodeAfterNoRef.");
    } catch (Exception ex) {
      LOGGER.error("Error importing chart after no reference", ex);
    }
  }

  /**
   * Returns true as soon as one section has at least one header or footer.
   */
  public boolean documentHasHeaderFooter(Document doc) {
    LOGGER.debug("Start documentHasHeaderFooter.");
    for (Section section : doc.getSections()) {
      if (section.getHeadersFooters().getCount() > 0) {
        LOGGER.debug("End documentHasHeaderFooter.");
        return true;
      }
    }
    LOGGER.debug("End documentHasHeaderFooter.");
    return false;
  }

  /**
   * Creates the pattern processor when it is null, as after the no-argument constructor, then
   * returns true at the first header or footer that holds a mapping.
   */
  public boolean existSomeMappingsInHeader(Document doc) {
    LOGGER.debug("Start existSomeMappingsInHeader.");
    if (patternProcessor == null) {
      patternProcessor = new PatternProcessor(dataProcessing);
    }
    for (Object node : doc.getChildNodes()) {
      for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
        if (patternProcessor.hasSomeMapping(headerFooter)) {
          LOGGER.debug("End existSomeMappingsInHeader.");
          return true;
        }
      }
    }
    LOGGER.debug("End existSomeMappingsInHeader.");
    return false;
  }

  /**
   * Looks only at the first child of a header, footer or shape. For a table it looks only at the
   * first non-empty cell it meets, whose first child decides the result. A paragraph counts when
   * its text is a for-objects or for-entries statement. As a side effect, each table visited gets
   * its AllowAutoFit setting.
   */
  public boolean existsDataIteration(Node node) {
    LOGGER.debug("Start existsDataIteration.");
    switch (node.getNodeType()) {
      case NodeType.HEADER_FOOTER:
        Iterator iterator = ((HeaderFooter) node).getChildNodes().iterator();
        if (iterator.hasNext()) {
          Object headerFooterNode = iterator.next();
          return existsDataIteration((Node) headerFooterNode);
        }
        return false;
      case NodeType.TABLE:

        boolean autofit = true;

        // document.autofit takes precedence over xporter.document.autofit, and with neither set
        // tables keep autofit on. The value goes through Boolean.parseBoolean, so anything other
        // than "true" (ignoring case) turns autofit off.
        if (null != this.dataProcessing.getComponentContainer().getProperties()
            .get("document.autofit")) {
          autofit = Boolean.parseBoolean(String.valueOf(this.dataProcessing
              .getComponentContainer().getProperties().get("document.autofit")));
        } else if (null != this.dataProcessing.getComponentContainer().getProperties()
            .get("xporter.document.autofit")){
          autofit = Boolean.parseBoolean(String.valueOf(this.dataProcessing
              .getComponentContainer().getProperties().get("xporter.document.autofit")));

        }
        // The autofit flag is set once per row reached, and an error while setting it is only
        // logged at debug level.
        for (Row row :((Table)node).getRows()) {
          try {
            ((Table) node).setAllowAutoFit(autofit);
          } catch(Exception e) {
            LOGGER.debug("An error occurs while Xporter is trying to autofit the table", e);
          }
          for (Cell cell : row.getCells()) {
            Iterator itCell = cell.getChildNodes().iterator();
            // The first cell with any child ends the scan; later cells and rows are not examined.
            if (itCell.hasNext()) {
              Object cellNode = itCell.next();
              return existsDataIteration((Node) cellNode);
            }
          }
        }
        break;
      case NodeType.PARAGRAPH:
        if (PatternHelper.isForObjects(node.getText())
                || PatternHelper.isForEntries(node.getText())) {
          LOGGER.debug("End existsDataIteration.");
          return true;
        }
        return false;
      case NodeType.SHAPE:
        Iterator shapeIterator = ((Shape) node).getChildNodes().iterator();
        if (shapeIterator.hasNext()) {
          Object shapeNode = shapeIterator.next();
          return existsDataIteration((Node) shapeNode);
        }
        break;
      default:
        break;
    }
    LOGGER.debug("End existsDataIteration.");
    return false;
  }

  /**
   * Checks every header and footer of every section with existsDataIteration.
   */
  public boolean existIssuesInHeaderFooter(Document doc) {
    LOGGER.debug("Start existIssuesInHeaderFooter.");
    for (Object node : doc.getChildNodes()) {
      for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
        if (existsDataIteration(headerFooter)) {
          LOGGER.debug("End existIssuesInHeaderFooter.");
          return true;
        }
      }
    }
    LOGGER.debug("End existIssuesInHeaderFooter.");
    return false;
  }

  /**
   * Checks each top-level node of each section body with existsDataIteration.
   */
  public boolean existDataIterationInBody(Document doc) {
    LOGGER.debug("Start existDataIterationInBody.");
    for (Object node : doc.getChildNodes()) {
      for (Node section : (Body) ((Section) node).getBody()) {
        if (existsDataIteration(section)) {
          LOGGER.debug("End existDataIterationInBody.");
          return true;
        }
      }
    }
    LOGGER.debug("End existDataIterationInBody.");
    return false;
  }

  /**
   * Combines the two checks above section by section, with headers and footers checked before the
   * body.
   */
  public boolean isDynamicDocument(Document doc) {
    LOGGER.debug("Start isDynamicDocument.");
    for (Object node : doc.getChildNodes()) {
      for (HeaderFooter headerFooter : ((Section) node).getHeadersFooters()) {
        if (existsDataIteration(headerFooter)) {
          LOGGER.debug("End isDynamicDocument.");
          return true;
        }
      }
      for (Node section : (Body) ((Section) node).getBody()) {
        if (existsDataIteration(section)) {
          LOGGER.debug("End isDynamicDocument.");
          return true;
        }
      }
    }
    LOGGER.debug("End isDynamicDocument.");
    return false;
  }

  /**
   * For each Paragraph or Cell child holding a mapping, removes mappings one at a time, taking the
   * next one from the node's updated text after each removal, until none is left. If a removal
   * throws, the whole node is removed. It then recurses into every child, whatever its type.
   */
  public void deleteUnusedMappings(ProcessingNodeModel pnm) {
    LOGGER.debug("Start deleteUnusedMappings.");
    for (ProcessingNodeModel pnode : pnm.getChildren()) {
      if ((pnode.getStatement() == Statement.Paragraph || pnode.getStatement() == Statement.Cell)
              && patternProcessor.hasSomeMapping(pnode.getNode())) {
        try {
          String mapping = patternProcessor.getNextMapping(pnode.getNode().getText(), false);
          while (mapping != null) {
            // The mapping is escaped for use as a pattern and stripped of line breaks before it is
            // matched.
            String placeHolder = MappingHelper.removeLineBreaks(MappingHelper.escapeMapping(mapping));
            pnode.getNode()
                    .getRange().replace(Pattern.compile(placeHolder), "");
            mapping = patternProcessor.getNextMapping(pnode.getNode().getText(), false);
          }
        } catch (Exception ex) {
          LOGGER.debug("Error deleting unused mappings", ex);
          pnode.getNode().remove();
        }
      }
      deleteUnusedMappings(pnode);
    }
    LOGGER.debug("End deleteUnusedMappings.");
  }

  /**
   * Runs the pre-processor again on this item and adopts the children of the first item it
   * returns. An empty result leaves the children unchanged, and runtime errors are logged.
   */
  public void createNewChildrenStructure(ProcessingNodeModel pnm) {
    try {
      DocumentPreProcessor preProcessor = new DocumentPreProcessor(dataProcessing, processParameters);
      Deque<ProcessingNodeModel> processingItems = preProcessor.process(pnm);
      if (!processingItems.isEmpty()) {
        pnm.setChildren(processingItems.getFirst().getChildren());
      }
    } catch (RuntimeException ex) {
      LOGGER.error("Error creating new children structure", ex);
    }
  }

  /**
   * Builds a paragraph holding one run with the text minus carriage returns, inserted by a new
   * builder on docTarget rather than after refNode. refNode is returned only when this fails.
   */
  public Node addParagraph(Document docTarget, Node refNode, String text) {
    try {
      LOGGER.debug("Start addParagraph.");
      DocumentBuilder builder = new DocumentBuilder(docTarget);
      Run run = new Run(docTarget);
      run.setText(text.replace("\r", ""));
      Paragraph paragraph = builder.insertParagraph();
      paragraph.appendChild(run);
      LOGGER.debug("End addParagraph.");
      return paragraph;
    } catch (Exception ex) {
      LOGGER.error("Error adding paragraph", ex);
      return refNode;
    }
  }

  /**
   * Copies every body node of every section of srcDoc, in order, after a paragraph or table
   * anchor; each new node becomes the anchor for the next. Empty end-of-section paragraphs are
   * skipped. Other anchor types, or an anchor without a parent, add nothing, and the original
   * anchor is always returned.
   */
  public Node insertDocument(Node insertAfterNode, Document srcDoc) {
    try {
      Node insertAfterNodeClone = insertAfterNode;
      if (insertAfterNodeClone.getNodeType() == NodeType.PARAGRAPH
          || insertAfterNodeClone.getNodeType() == NodeType.TABLE) {
        CompositeNode dstStory = insertAfterNodeClone.getParentNode();
        if (dstStory != null) {
          NodeImporter importer = new NodeImporter(srcDoc, insertAfterNodeClone.getDocument(),
              ImportFormatMode.KEEP_SOURCE_FORMATTING);

          for (Section srcSection : srcDoc.getSections()) {
            Iterator iterator = srcSection.getBody().iterator();
            while (iterator.hasNext()) {
              Node srcNode = (Node) iterator.next();
              if (srcNode.getNodeType() == NodeType.PARAGRAPH) {
                Paragraph para = (Paragraph) srcNode;
                if (para.isEndOfSection() && !para.hasChildNodes()) {
                  continue;
                }
              }
              Node newNode = importer.importNode(srcNode, true);
              dstStory.insertAfter(newNode, insertAfterNodeClone);
              insertAfterNodeClone = newNode;
            }
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Error inserting document", ex);
    }
    return insertAfterNode;
  }

  /**
   * Adds each child after the running anchor and returns the last anchor reached, or, for a Shape
   * parent, the parent of the starting node. isToIgnore is passed on only to the last child: with
   * 3 children and isToIgnore true, only the child at index 2 gets true.
   */
  public Node addProcessedNodes(Statement parentNodeType, List<ProcessingNodeModel> children,
      Node lastNode, boolean useLastNode, boolean isToIgnore) {
    LOGGER.debug("Start addChildrenNodes.");
    Node lastNodeClone = lastNode;
    if (children != null) {
      for (ProcessingNodeModel pnode : children) {
        try {
          // A child with a section break first gets a continuous section break at the anchor, and
          // the paragraph after the break becomes the anchor.
          if (pnode.hasSectionBreak()) {
            try {
          DocumentBuilder docBuilder = new DocumentBuilder((Document) lastNodeClone.getDocument());
          docBuilder.moveTo(lastNodeClone);
          docBuilder.insertBreak(BreakType.SECTION_BREAK_CONTINUOUS);
          lastNodeClone = docBuilder.getCurrentParagraph();

            } catch (Exception e) {
              LOGGER.error(e.getLocalizedMessage(), e);
            }

          }
          lastNodeClone = addProcessedChildrenNodes(pnode, lastNodeClone, useLastNode,
                  isToIgnore && children.size() - 1 == children.indexOf(pnode));

          // After such a child, when the section holding the anchor has at least two paragraphs,
          // its first paragraph is removed twice.
          if (pnode.hasSectionBreak()) {
            Section sec = AsposeWordUtils.findSectionByNode(lastNodeClone);
            if (sec.getChildNodes(NodeType.PARAGRAPH, true).getCount() >= 2) {
              for (int i = 0; i < 2; i++) {
                if (sec.getChildNodes(NodeType.PARAGRAPH, true).get(0) != null) {
                  sec.getChildNodes(NodeType.PARAGRAPH, true).get(0).remove();
                }
              }
            }
          }
          // Section columns are applied for every child, whether or not it has a break.
          AsposeWordUtils.applySectionColumns(pnode);
          
        } catch (RuntimeException e) {
          // A failing child is logged, and the loop goes on with the anchor as it stood.
          LOGGER.error("Error adding processed child", e);
        }
      }
    }
    LOGGER.debug("End addChildrenNodes.");
    if (parentNodeType == Statement.Shape) {
      return lastNode.getParentNode();
    } else {
      return lastNodeClone;
    }
  }
  
  /**
   * Uses the item's new children when it has any, otherwise its original ones.
   */
  public Node addProcessedChildren(ProcessingNodeModel pnm, Node lastNode, boolean useLastNode) {
    if (pnm.hasNewChildren()) {
      return addProcessedNodes(pnm.getStatement(), pnm.getNewChildren(), lastNode, useLastNode, pnm.isToIgnore());
    } else {
      return addProcessedNodes(pnm.getStatement(), pnm.getChildren(), lastNode, useLastNode, pnm.isToIgnore());
    }
  }

  /**
   * Records the first child's text under its hashCode, skipping an #{end} child. When the first
   * child starts with #{for, the search continues inside that child.
   */
  public void insertLastHtmlNodeString(ProcessingNodeModel pnm) {
    if (pnm.getChildren() != null && !pnm.getChildren().isEmpty()) {
      if (null != pnm.getChildren().get(0).getNode()
              && !pnm.getChildren().get(0).getNode().getText().trim().equals("#{end}") 
              && !pnm.getChildren().get(0).getNode().getText().trim().startsWith("#{for")) {
        this.setLastNodeStrings(pnm.getChildren().get(0).getNode().hashCode(),
            pnm
            .getChildren().get(0).getNode()
            .getText());
      } else if (null != pnm.getChildren().get(0).getNode()
          && pnm.getChildren().get(0).getNode().getText().trim().startsWith("#{for")) {
        this.insertLastHtmlNodeString(pnm.getChildren().get(0));
      }
    }
  }

  /**
   * Attaches one processed item and returns the anchor for the next one, or the original anchor
   * when a runtime error occurs.
   */
  public Node addProcessedChildrenNodes(ProcessingNodeModel pnode, Node lastNodeOriginal, 
      boolean useLastNode, boolean isToIgnore) {
    try {
      Node lastNode = lastNodeOriginal;
      LOGGER.debug("Start addChildrenNodes.");
      switch (pnode.getStatement()) {
        case Table:
          // A table goes after the anchor and its rows fill it; the table itself becomes the next
          // anchor.
          lastNode = addNodeAfterNoRef(lastNode, pnode.getNode());
          addProcessedChildren(pnode, lastNode, false);
          break;
        // Rows and cells already sit inside their table, so only their children are attached and
        // the anchor stays the same.
        case Row:
          addProcessedChildren(pnode, lastNode, false);
          break;
        case Cell:
          addProcessedChildren(pnode, lastNode, false);
          break;
        case Shape:
          // A shape gets a new paragraph, and the anchor is then whatever its children return.
          lastNode = addShapeNodeAfterNoRef(lastNode, pnode.getNode());
          lastNode = addProcessedChildren(pnode, lastNode, false);
          break;
        case Chart:
          // Unless the chart is marked to ignore, it is imported in both branches, and the node
          // holding it becomes the anchor for the chart's children.
          if (!pnode.isToIgnore()) {
            Object model = pnode.getStatementData();
            if (model instanceof ChartModel 
                && ((ChartModel) model).isProcessed()) {
              importChartAfterNoRef(lastNode, pnode.getNode());
              lastNode = this.refNode;
            } else {
              this.importChartAfterNoRef(lastNode, pnode.getNode());
              lastNode = this.refNode;
            }
          }
          lastNode = addProcessedChildren(pnode, lastNode, false);
          break;
        case Paragraph:
          // Without useLastNode, the paragraph keeps its place and its children follow the given
          // anchor.
          if (useLastNode) {
            lastNode = addNodeAfterNoRef(lastNode, pnode.getNode());
          }
          lastNode = addProcessedChildren(pnode, lastNode, false);
          break;
        case SameLineExpression:
          if (useLastNode) {
            lastNode = addNodeAfterNoRef(lastNode, pnode.getNode());
          }
          break;
        case Image:
          // The image is inserted at the item's own node; without useLastNode, that node also
          // becomes the anchor.
          if (!useLastNode) {
            lastNode = pnode.getNode();
          }
          ImageAttachModel iam = (ImageAttachModel)pnode.getStatementData();
          imageProcessor.insertImageWithValidations(iam.getAttachment(), 
                  iam.getImagesModel(), pnode.getNode());
          break;
        case ImageUrl:
          // A URL image is inserted at the anchor, which is the item's node unless useLastNode is
          // set.
          if (!useLastNode) {
            lastNode = pnode.getNode();
          }
          ImageUrlModel ium = (ImageUrlModel)pnode.getStatementData();
          imageProcessor.insertImageFromUrl(ium.getUrl(), 
                  ium.getWidth(), ium.getHeight(), lastNode);
          break;
        case Markup:
          // The markup processor decides the next anchor.
          lastNode = markupProcessor.processMarkup(pnode, isToIgnore);
          break;
        case QRCode:
          // The QR code image is inserted at the item's node, and the anchor is left unchanged.
          QrCodeModel qrCodeModel = (QrCodeModel) pnode.getStatementData();
          qrCodeProcessor.insertImage(qrCodeModel.getContent(), qrCodeModel.getWidth(), 
              qrCodeModel.getType(), pnode.getNode());
          break;
        default:
          // Any other item, such as a loop or a condition, has its children attached after its own
          // node (or after the anchor when useLastNode is set), with useLastNode true so they line
          // up one after another.
          if (!useLastNode) {
            lastNode = pnode.getNode();
          }
          lastNode = addProcessedChildren(pnode, lastNode, true);
          break;
      }
      LOGGER.debug("End addChildrenNodes.");
      return lastNode;
    } catch (RuntimeException ex) {
      LOGGER.error("Error adding processed child node", ex);
    }
    return lastNodeOriginal;
  }

  /**
   * Starts the chain at the item's own node, with each child placed after the previous one.
   */
  public void addNewProcessedChildren(ProcessingNodeModel pnm) {
    addProcessedChildren(pnm, pnm.getNode(), true);
  }

  /**
   * New lines are replaced only outside for, for-objects and if blocks; runtime errors are logged.
   */
  public void replaceNewLines(ProcessingNodeModel pnm, Node lastNode) {
    if (!dataProcessing.isInFor()
            && !dataProcessing.isInForObjects()
                && !dataProcessing.isInIf()) {
      try {
        paragraphProcessor.replaceNewLines(pnm, lastNode);
      } catch (RuntimeException e) {
        LOGGER.error("Error replacing new lines", e);
      }
    }
  }

  public IterationProcessor getIteratorProcessor() {
    return this.iteratorProcessor;
  }

  public ConditionalProcessor getConditionalProcessor() {
    return this.conditionalProcessor;
  }

  public ParagraphProcessor getParagraphProcessor() {
    return this.paragraphProcessor;
  }

  public int getCurrentSection() {
    return currentSection;
  }

  public void setCurrentSection(int currentSection) {
    this.currentSection = currentSection;
  }

  public DataProcessingModel getDataProcessing() {
    return dataProcessing;
  }

  public DynamicProcessor getIssuesProcessor() {
    return this.dynamicProcessor;
  }

  public PatternProcessor getPatternProcessor() {
    return this.patternProcessor;
  }
  
  public ProcessParameters getProcessParameters() {
    return processParameters;
  }

  public Node getRefNode() {
    return refNode;
  }

  public void setRefNode(Node refNode) {
    this.refNode = refNode;
  }

  public boolean getIsToBreak() {
    return this.isToBreak;
  }

  public void setIsToBreak(boolean isToBreak) {
    this.isToBreak = isToBreak;
  }

  public boolean isToContinue() {
    return isToContinue;
  }

  public void setIsToContinue(boolean isToContinue) {
    this.isToContinue = isToContinue;
  }

  public Map<Integer, String> getLastNodeStrings() {
    return this.lastNodeStrings;
  }

  public void setLastNodeStrings(Integer nodeId, String nodeContent) {
    this.lastNodeStrings.put(nodeId, nodeContent);
  }
  
  public LocalTime getLastUpdate() {
    return this.lastUpdate;
  }

  public void setLastUpdate(LocalTime lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public DocumentBuilder getCurrentBuilder() {
    return currentBuilder;
  }

  public void deleteLastNodeStrings(Integer nodeId) {
    this.lastNodeStrings.remove(nodeId);
  }

  /**
   * Needs at least one child. When the only child repeats the item's text and has children, the
   * text of that child's first child is recorded instead, under that node's hashCode. An #{end}
   * first child records nothing.
   */
  public void setLastNodeStringForIssues(ProcessingNodeModel pnm) {
    if (null != pnm.getChildren().get(0).getNode()
        && !pnm.getChildren().get(0).getNode().getText().trim().equals("#{end}")) {
      if (pnm.getChildren().size() == 1 && !pnm.getChildren().get(0).getChildren().isEmpty()
          && null != pnm.getChildren().get(0).getChildren().get(0)
          && pnm.getChildren().get(0).getNode().getText().trim().equals(pnm.getNode().getText().trim())) {
        this.setLastNodeStrings(pnm.getChildren().get(0).getChildren().get(0).getNode().hashCode(),
            pnm.getChildren().get(0).getChildren().get(0).getNode().getText());
      } else {
        this.setLastNodeStrings(pnm.getChildren().get(0).getNode().hashCode(),
            pnm.getChildren().get(0).getNode().getText());
      }
    }
  }
  
  /**
   * Keeps bookmark names unique when template content holding a bookmark is cloned more than once.
   * Only direct children of the item's node are examined, in document order. For a bookmark B, the
   * first pair keeps the name B; in a later copy the start is renamed B1 by replaceBookmark, and
   * its end, met while B is open, is replaced by an end named B1.
   */
  private void processBookmarks(ProcessingNodeModel pnm) {
    Arrays.stream(((CompositeNode)pnm.getNode())
        .getChildNodes(NodeType.ANY, false).toArray())
        .filter(node -> node.getNodeType() == NodeType.BOOKMARK_START 
            || node.getNodeType() == NodeType.BOOKMARK_END)
        .forEachOrdered(bookmark -> {
          try {
            if (bookmark.getNodeType() == NodeType.BOOKMARK_START) {
              String name = ((BookmarkStart) bookmark).getName();
              // A start met while the same name is still open gets an end inserted right after it.
              // When the name already has a count, that end takes the current name (B for 0, B2
              // for 2) and the start moves to the next number; otherwise the count starts at 0 and
              // the end is named B.
              if (bookmarksSet.contains(name)) {
                if (bookmarksMap.containsKey(name)) {
                  BookmarkEnd bookmarkEnd = new BookmarkEnd(
                      (DocumentBase) pnm.getNode().getDocument(), name 
                      + (bookmarksMap.get(name) != 0 ? bookmarksMap.get(name) : ""));
                  bookmark.getParentNode().insertAfter(bookmarkEnd, bookmark);
                  replaceBookmark((BookmarkStart)bookmark);
                } else {
                  bookmarksMap.put(name, 0);
                  BookmarkEnd bookmarkEnd = new BookmarkEnd(
                      (DocumentBase) pnm.getNode().getDocument(), name);
                  bookmark.getParentNode().insertAfter(bookmarkEnd, bookmark);
                }
              } else {
                // A start for a name that is not open opens it, and renumbers the start if the
                // name was seen before.
                bookmarksSet.add(name);
                if (bookmarksMap.containsKey(name)) {
                  replaceBookmark((BookmarkStart)bookmark);
                } else {
                  bookmarksMap.put(name, 0);
                }
              }
            } else if (bookmark.getNodeType() == NodeType.BOOKMARK_END) {
              String name = ((BookmarkEnd) bookmark).getName();
              // An end closes the name. If the name has been renumbered, the end is replaced by
              // one with the numbered name; otherwise it is kept.
              if (bookmarksSet.remove(name)
                  && bookmarksMap.get(name) != 0) {
                BookmarkEnd bookmarkEnd = new BookmarkEnd(
                    (DocumentBase) pnm.getNode().getDocument(), 
                    name + bookmarksMap.get(name));
                bookmark.getParentNode().insertAfter(bookmarkEnd, bookmark);
                bookmark.remove();
              }
            }
          } catch (Exception ex) {
            LOGGER.error("Error processing Bookmarks", ex);
          }
        });
  }
  
  /**
   * Raises the name's count by one and replaces the start with one named with the new count
   * appended; for example, B with count 1 becomes B2.
   */
  private void replaceBookmark(BookmarkStart bookmark) {
    String name = bookmark.getName();
    bookmarksMap.put(name, bookmarksMap.get(name) + 1);
    BookmarkStart bookmarkStart = new BookmarkStart(
        (DocumentBase) bookmark.getDocument(), 
        name + bookmarksMap.get(name));
    try {
      bookmark.getParentNode().insertAfter(bookmarkStart, bookmark);
    bookmark.remove();
    } catch (Exception e) {
      LOGGER.error("Error replacing Bookmarks", e);
    }
  }

  public Node getTargetLastNode() {
    return this.targetLastNode;
  }

  public void setTargetLastNode(Node lastNode) {
    this.targetLastNode = lastNode;
  }

  /**
   * Gives an item its node in the output. It finds the matching source node by the item's indexes,
   * rewrites a bracketed %{ expression in it, clones it to the end, marks the source and points
   * the item at the clone. Field items skip the lookup and the clone, yet still mark the current
   * source and take the current target as their node.
   */
  private void updatePnm(ProcessingNodeModel pnm) {
    if (pnm.getStatement() != Statement.Field) {
    // Does a full lookup by section and node index when there is no source yet, when the last
    // source was detached, or when the run moves from a header or footer back to the body.
    if (sourceLastNode == null 
        || sourceLastNode.getParentNode() == null
        || (null != sourceLastNode.getAncestor(NodeType.HEADER_FOOTER)
            && null == pnm.getNode().getAncestor(NodeType.HEADER_FOOTER))) {
      this.sourceLastNode = null == pnm.getNode().getAncestor(NodeType.HEADER_FOOTER)
          && -1 == pnm.getHeaderFooterIndex()
          ? ((Section) this.getCurrentBuilder().getDocument()
              .getChildNodes().get(pnm.getSectionIndex()))
          .getBody().getChildNodes().get(pnm.getNodeIndex())
          :
            ((Section) this.getCurrentBuilder().getDocument()
                .getChildNodes().get(pnm.getSectionIndex()))
            .getHeadersFooters().get(pnm.getHeaderFooterIndex())
            .getChildNodes().get(pnm.getNodeIndex());
    }

    // A top-level item is looked up again by section and node index in the document holding the
    // source.
    if (pnm.getCellIndexes().size() == 0 && pnm.getShapeParaIndex() == -1) {
      this.sourceLastNode = null == pnm.getNode().getAncestor(NodeType.HEADER_FOOTER)
          && -1 == pnm.getHeaderFooterIndex()
          ? ((Section) this.sourceLastNode.getAncestor(NodeType.DOCUMENT)
              .getChildNodes().get(pnm.getSectionIndex()))
          .getBody().getChildNodes().get(pnm.getNodeIndex())
          :
            ((Section) this.sourceLastNode.getAncestor(NodeType.DOCUMENT)
                .getChildNodes().get(pnm.getSectionIndex()))
            .getHeadersFooters().get(pnm.getHeaderFooterIndex())
            .getChildNodes().get(pnm.getNodeIndex());
    } else if (pnm.getCellIndexes().size() == 0 && pnm.getShapeParaIndex() != -1) {
      // An item inside a shape but not in a cell takes the sibling at its shape paragraph index
      // while a shape is open. Otherwise it takes the last child of the last section body, or of
      // its header or footer.
      if (dataProcessing.isInShape()) {
        this.sourceLastNode = this.sourceLastNode.getParentNode()
            .getChildNodes().get(pnm.getShapeParaIndex());
      } else {
        this.sourceLastNode = null == pnm.getNode().getAncestor(NodeType.HEADER_FOOTER)
            && -1 == pnm.getHeaderFooterIndex()
            ? ((Section) this.sourceLastNode.getAncestor(NodeType.DOCUMENT)
                .getLastChild()).getBody().getLastChild()
            :
              ((Section) this.sourceLastNode.getAncestor(NodeType.DOCUMENT)
                  .getChildNodes().get(pnm.getSectionIndex()))
              .getHeadersFooters().get(pnm.getHeaderFooterIndex())
              .getLastChild();
      }
    } else if (pnm.getCellIndexes().size() > 0 && pnm.getShapeParaIndex() != -1) {
      // Inside a shape within a cell, the source is the target's sibling at the shape paragraph
      // index.
      this.sourceLastNode = this.targetLastNode.getParentNode().getChildNodes()
          .get(pnm.getShapeParaIndex());
    } else {
      // Inside a table, the source is the paragraph at the first row index, first cell index and
      // cell paragraph index of the target's table, or of the target itself when it is a table.
      Table table = NodeType.TABLE == this.targetLastNode.getNodeType()
          ? (Table) this.targetLastNode : (Table) this.targetLastNode.getAncestor(NodeType.TABLE);
          this.sourceLastNode = table.getRows()
              .get(pnm.getRowIndexes().get(0)).getCells()
              .get(pnm.getCellIndexes().get(0))
              .getChildNodes().get(pnm.getCellParaIndex());
    }
    String text;
    // paragraphs holding shapes only take the text of their last child
    if (null != sourceLastNode && NodeType.PARAGRAPH == sourceLastNode.getNodeType()
        && ((Paragraph) sourceLastNode).getChildNodes().getCount() > 0 
        && (((Paragraph) sourceLastNode).getChildNodes(NodeType.SHAPE, false).getCount() > 0
        || ((Paragraph) sourceLastNode).getChildNodes(NodeType.GROUP_SHAPE, false).getCount() > 0)) {
      text = ((Paragraph) sourceLastNode).getRuns().getCount() > 0
          ? ((Paragraph) sourceLastNode).getLastChild().getText() : "";
    } else {
      // Other nodes use their whole text, trimmed.
      text = this.sourceLastNode.getText().trim();
    }
    // Text such as "[%{a}]", a bracketed %{...} with no # inside, causes the source's whole text,
    // without form feeds, carriage returns and line feeds, to be replaced by the item node's
    // trimmed text. A failed replace is logged.
    Matcher jsMatcher = Pattern.compile("\\[(\\%\\{[^#]*})\\]").matcher(text);
    if (jsMatcher.find()) {
      try {
        this.sourceLastNode.getRange().replace(Pattern.compile(
            MappingHelper.escapeMapping(
                this.sourceLastNode
                    .getText().trim()
                    .replaceAll("\\f", "")
                    .replaceAll("\\r", "")
                    .replaceAll("\\n", ""))), pnm.getNode().getText().trim());
      } catch (Exception ex) {
        LOGGER.error("Error replacing field value in Process Paragraph: {}", ex.getLocalizedMessage(), ex);
      }
    }
    // Uses the same placement as the Table case: in the last section or in a header or footer, the
    // clone goes after the last child of the source's parent; otherwise an imported copy goes to
    // the end of the last section body.
    if (this.sourceLastNode
        .getAncestor(NodeType.SECTION) 
        == sourceLastNode.getDocument().getLastChild()
        || null != sourceLastNode.getAncestor(NodeType.HEADER_FOOTER)) {
      this.targetLastNode = this.sourceLastNode
          .getParentNode().insertAfter(
              this.sourceLastNode
                  .deepClone(true), this.sourceLastNode
                      .getParentNode().getLastChild());
    } else {
      NodeImporter importer = new NodeImporter(this.sourceLastNode
          .getDocument(), this.sourceLastNode
          .getDocument(),
          ImportFormatMode.KEEP_SOURCE_FORMATTING);
      Node importedNode = importer.importNode(this.sourceLastNode, true);
      this.targetLastNode = this.currentBuilder.getDocument()
          .getLastSection().getBody().appendChild(importedNode);
    }
    }
    addOnlyNodeToRemove(this.sourceLastNode);
    pnm.setNode(this.targetLastNode);
  }
}
