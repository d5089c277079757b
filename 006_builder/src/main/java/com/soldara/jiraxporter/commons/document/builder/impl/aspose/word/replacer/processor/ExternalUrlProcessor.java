/*
 * Turns an external-URL image statement into an ImageUrl child node. The original node is marked
 * for removal. The new child takes the same node, has iterator references in its URL expression
 * replaced by the PatternProcessor, and keeps the width, height, original expression and section
 * layout of the parent. The parent's new children are then handed to the DocumentProcessor.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageUrlModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalUrlProcessor implements IStatementProcessor {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalUrlProcessor.class);
    
    private final DocumentProcessor docProcessor;
    private final PatternProcessor patternProcessor;
    
    public ExternalUrlProcessor(DocumentProcessor docProcessor, PatternProcessor patternProcessor) {
        this.docProcessor = docProcessor;
        this.patternProcessor = patternProcessor;
    }
    
    @Override
    public void process(ProcessingNodeModel pnm) {
        
        LOGGER.debug("Start ExternalURL processing.");
        
        // The statement data must be an ImageModel, or this cast fails.
        ImageModel externalUrlModel = (ImageModel) pnm.getStatementData();
        docProcessor.addOnlyNodeToRemove(pnm.getNode());
        pnm.addNewChild(new ProcessingNodeModel(
                Statement.ImageUrl,
                pnm.getNode(),
                new ImageUrlModel(
                        patternProcessor.replaceIterator(externalUrlModel.getExpression()),
                        externalUrlModel.getWidth(),
                        externalUrlModel.getHeight(),
                        externalUrlModel.getOriginalExpression()
                ),
                false,
                null,
                null,
                pnm.getSectionColumnsCount(),
                pnm.hasSectionBreak(),
                pnm.getBreakType(),
                pnm.getPageOrientation()
        ));
        // Called only after the child is added, so the new ImageUrl child is among the children
        // registered here.
        docProcessor.addNewProcessedChildren(pnm);
        
        LOGGER.debug("End ExternalURL processing.");
    }
    
}
