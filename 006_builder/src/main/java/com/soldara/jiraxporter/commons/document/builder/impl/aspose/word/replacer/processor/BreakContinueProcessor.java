/*
 * Handles nodes whose text holds a "#{break}" or "#{continue}" marker. It sets the matching flag
 * on the shared DocumentProcessor and strips the marker from the node's range. If the paragraph
 * holding the marker is then only whitespace, it is removed. Nodes without either marker are left
 * untouched.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreakContinueProcessor implements IStatementProcessor{
    private static final Logger LOGGER = LoggerFactory.getLogger(BreakContinueProcessor.class);
    /**
     * The Document processor.
     */
    private final DocumentProcessor docProcessor;

    /**
     * Instantiates a new Break-Continue processor.
     *
     * @param docProcessor the doc processor
     */
    public BreakContinueProcessor(DocumentProcessor docProcessor) {
        this.docProcessor = docProcessor;
    }
    /**
     * Process.
     *
     * @param pnm the pnm
     */
    @Override
    public void process(ProcessingNodeModel pnm) {
        try {
            Node nodeProcessing = pnm.getNode();
            String processingText = nodeProcessing.getRange().getText();
            if (processingText.contains("#{break}") || processingText.contains("#{continue}")) {
                // When both markers are present, only break is applied, and "#{continue}" stays in
                // the text.
                if (processingText.contains("#{break}")) {
                    //Set break flag
                    this.docProcessor.setIsToBreak(true);

                    //Remove '#{break}' string
                    nodeProcessing.getRange().replace("#{break}", "");

                }
                else if (processingText.contains("#{continue}")) {
                    //Set continue flag
                    this.docProcessor.setIsToContinue(true);

                    //Remove '#{continue}' string
                    nodeProcessing.getRange().replace("#{continue}", "");
                }

                // The builder is moved onto the node so that getCurrentParagraph is the marker's
                // paragraph; for example, " #{break} " trims to empty and that paragraph is
                // deleted.
                DocumentBuilder builder = this.docProcessor.getCurrentBuilder();

                //Move the builder to break/continue location
                builder.moveTo(nodeProcessing);
                if (builder.getCurrentParagraph().getText().trim().isEmpty()) {
                    //Remove paragraph
                    builder.getCurrentParagraph().remove();
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so this method never throws.
            LOGGER.error("Error processing Break or Continue.", e);
        }
    }
}
