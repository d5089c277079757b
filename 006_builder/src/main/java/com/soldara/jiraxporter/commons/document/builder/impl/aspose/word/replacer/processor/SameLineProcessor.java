/*
 * Expands one paragraph that holds several statements into a single result paragraph. It copies
 * the paragraph into a fresh scratch document and puts each matched statement in a paragraph of
 * its own. It then runs that document through a StaticProcessor that shares the same
 * DataProcessingModel. Finally it merges the resulting paragraphs back into the first one and
 * imports that paragraph in place of the original node. The shared model is flagged with
 * addSameLine and removeSameLine around this work. The document processor's target last node
 * becomes the imported paragraph.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FindReplaceDirection;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.ImportFormatMode;
import com.aspose.words.Node;
import com.aspose.words.NodeImporter;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfoDecoy;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.PatternModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SameLineProcessor implements IStatementProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SameLineProcessor.class);

    private DataProcessingModel dataProcessing;
    private PatternProcessor patternProcessor;
    private DocumentProcessor documentProcessor;

    public SameLineProcessor(DataProcessingModel dataProcessing, DocumentProcessor documentProcessor) {
        this.dataProcessing = dataProcessing;
        // A separate PatternProcessor over the shared data, used here only to find statement
        // matches in the paragraph text.
        this.patternProcessor = new PatternProcessor(dataProcessing);
        this.documentProcessor = documentProcessor;
    }

    @Override
    public void process(ProcessingNodeModel pnm) {
        try {
            LOGGER.debug("Start processSameLine.");
            //create full static processor

            StaticProcessor staticProcessor = new StaticProcessor(this.dataProcessing);

            dataProcessing.addSameLine();

            // A new Document holds one empty paragraph, which is swapped for the deep-imported
            // copy of the statement paragraph.
            Document docTarget = new Document();
            NodeImporter inlineImporter = new NodeImporter(pnm.getNode().getDocument(), docTarget, ImportFormatMode.KEEP_SOURCE_FORMATTING);
            Paragraph emptyParagraph = docTarget.getFirstSection().getBody().getFirstParagraph();
            ((Document) emptyParagraph.getDocument()).copyStylesFromTemplate((Document) pnm.getNode().getDocument());
            Node inlineNode = inlineImporter.importNode(pnm.getNode(), true);

            emptyParagraph.getParentNode().insertAfter(inlineNode, emptyParagraph);
            emptyParagraph.remove();

            // nodeText is a working copy. Each found match is replaced by its code, so the next
            // getNextOperationMapping call finds the following statement rather than the same one.
            // The loop ends when no mapping is returned.
            String nodeText = pnm.getNode().getText();
            PatternModel patternModel = patternProcessor.getNextOperationMapping(nodeText);

            FindReplaceOptions options = new FindReplaceOptions();
            options.setDirection(FindReplaceDirection.FORWARD);

            LOGGER.debug("Processing same line expression.");

            while (patternModel != null) {
                // Puts a paragraph-break character before and then after every occurrence of the
                // match, so text "A M B" with match "M" becomes "A \rM\r B".
                docTarget.getRange().replace(patternModel.getMatch(),
                        ControlChar.PARAGRAPH_BREAK + patternModel.getMatch(),
                        options);

                docTarget.getRange().replace(patternModel.getMatch(),
                        patternModel.getMatch() + ControlChar.PARAGRAPH_BREAK,
                        options);

                nodeText = nodeText.replace(patternModel.getMatch(), patternModel.getCode());
                patternModel = patternProcessor.getNextOperationMapping(nodeText);
            }

            DocumentBuilder builder = new DocumentBuilder(docTarget);

            // A mutable holder is needed because the lambda cannot reassign a local. When set, it
            // means the previous run contained a break, so the paragraph is split at the current
            // run.
            AtomicBoolean nextRun = new AtomicBoolean(false);

            docTarget.getFirstSection().getBody().getFirstParagraph().getRuns().forEach((run) -> {

                if (nextRun.get() == true) {
                    try {
                        builder.moveTo(run);
                        builder.insertParagraph();
                        nextRun.set(false);
                    } catch (Exception e) {
                        LOGGER.error("Error inserting paragraph.", e);
                    }
                }

                // The break characters are deleted from the run text. The split happens only at
                // the start of the next run, so a break inside a run adds no paragraph there.
                if (run.getText().contains(ControlChar.PARAGRAPH_BREAK)) {
                    try {
                        run.setText(run.getText().replace(ControlChar.PARAGRAPH_BREAK, ""));
                        nextRun.set(true);
                    } catch (Exception e) {
                        LOGGER.error("Error inserting paragraph.", e);
                    }

                }

            });

            LOGGER.debug("Start processing document of same line expression.");
            // The nested run gets a new ExportProgressInfoDecoy built from the main process id
            // instead of the main progress object.
            ExportProgressInfo epi = new ExportProgressInfoDecoy(this.documentProcessor.getProcessParameters().getExportProgressInfo().getProcessId());
            Document resultDoc = staticProcessor.process(docTarget, this.documentProcessor.getProcessParameters(), epi);

            LOGGER.debug("Creating result of same line expression.");
            resultDoc.updatePageLayout();

            Paragraph firstParagraph = resultDoc.getFirstSection().getBody().getFirstParagraph();

            // Taken as an array first because paragraphs are removed inside the loop. Every
            // paragraph after the first gives up its children in order and is removed, so P1, P2,
            // P3 become a single P1.
            Node[] paras = resultDoc.getChildNodes(NodeType.PARAGRAPH, true).toArray();

            for (Node para : paras) {
                if (firstParagraph != para) {
                    while (((Paragraph) para).hasChildNodes()) {
                        firstParagraph.appendChild(((Paragraph) para).getFirstChild());
                    }
                    para.remove();
                }
            }

            NodeImporter importer = new NodeImporter(resultDoc, pnm.getNode().getDocument(), ImportFormatMode.KEEP_SOURCE_FORMATTING);
            Node importNode = importer.importNode(firstParagraph, true);

            // An attached node is replaced in place. A detached node is only swapped in the model,
            // and placing it is left to the caller.
            if (pnm.getNode().getParentNode() != null) {
                pnm.getNode().getParentNode().insertAfter(importNode, pnm.getNode());
                pnm.getNode().remove();
            } else {
                pnm.setNode(importNode);
            }

            // Issues collected for clauses during the nested run are discarded so they do not
            // carry over into the outer document.
            if (!dataProcessing.getClauseIssues().isEmpty()) {
                dataProcessing.getClauseIssues().clear();
            }

            // Later statements are placed relative to the merged paragraph.
            documentProcessor.setTargetLastNode(importNode);

            dataProcessing.removeSameLine();

            LOGGER.debug("End processSameLine.");
        } catch (Exception ex) {
            LOGGER.error("Error processing Same Line Mappings.", ex);
        }
    }


}
