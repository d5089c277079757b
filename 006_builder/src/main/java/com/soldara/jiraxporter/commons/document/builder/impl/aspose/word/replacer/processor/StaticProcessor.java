/*
 * Runs a template through two phases that share one DataProcessingModel. DocumentPreProcessor
 * turns the document into a deque of processing nodes. Only if the pre-processor's stack is empty
 * afterwards does DocumentProcessor handle those nodes, and its result is returned. Otherwise the
 * stack is cleared and the template is returned without the processing phase.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticProcessor implements IProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticProcessor.class);

    /**
     * Replaceable through setDataProcessing, so one instance can run against a different model.
     */
    private DataProcessingModel dataProcessing;
    private Document docOutput;

    public StaticProcessor(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

    @Override
    public Document process(Document docTemplate, ProcessParameters processParameters, ExportProgressInfo epi) throws ProcessException {

        LOGGER.debug("Start 'static' processing.");

        LOGGER.debug("Start 'pre-processing'.");
        LOGGER.debug("############################# PRE-PROCESSING #############################");

        DocumentPreProcessor preProcessor = new DocumentPreProcessor(this.dataProcessing, processParameters, docTemplate);
        Deque<ProcessingNodeModel> processingItems = preProcessor.process(docTemplate);


        LOGGER.debug("End 'pre-processing'.");

        // A non-empty stack after pre-processing skips processing entirely, and clearing it leaves
        // the pre-processor empty.
        if (preProcessor.getStack().isEmpty()) {

            LOGGER.debug("Start 'processing'.");
            LOGGER.debug("############################# PROCESSING #############################");

            DocumentProcessor docProcessor = new DocumentProcessor(this.dataProcessing, processParameters);
            // The processed document is returned in place of the template argument.
            docTemplate = docProcessor.process(processingItems, epi);

            LOGGER.debug("End 'processing'.");

        } else {
            preProcessor.getStack().clear();
        }

        LOGGER.debug("End 'static' processing.");

        return docTemplate;
    }

    public void setDataProcessing(DataProcessingModel dataProcessing) {
        this.dataProcessing = dataProcessing;
    }

}
